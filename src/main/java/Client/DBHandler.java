/*
 * Opens a JDBC connection to the SQLite file db.sqlite in the working directory, creating the file
 * and its syncnum table when it is absent. The constructor takes one of two paths, depending on
 * whether the file exists, to build a data source. It then opens the one connection the object
 * keeps for its lifetime.
 */
package Client;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.sqlite.SQLiteDataSource;

public class DBHandler {

    private static final String DB_PATH = "jdbc:sqlite:db.sqlite";
    private static final String DB_FILE = "db.sqlite";
    private SQLiteDataSource ds = null;
    private Connection conn = null;
    private Statement stmt = null;

    /**
     * Конструктор для создания исходного объекта Connection (через DataSource).
     * Если файла базы нет, база создаётся.
     *
     * @throws SQLException
     */
    public DBHandler() throws SQLException {

        try {
            File f = new File(DB_FILE);
            // Only the existence of a regular file is checked; an existing file is not checked for
            // the syncnum table.
            if (f.isFile()) {
                // connect to existent db
                ds = new SQLiteDataSource();
                ds.setUrl(DB_PATH);
            } else {  // Создаём базу!!
                System.out.println("Создаем новую базу данных.");
                // Opening a connection to a missing SQLite file creates it; try-with-resources
                // closes this connection before the kept one is opened below.
                try (Connection conn = DriverManager.getConnection("jdbc:sqlite:db.sqlite")) {
                    if (conn != null) {
                        System.out.println("Создана новая база данных " + DB_FILE);
                        Statement stmt = conn.createStatement();
                        // No row is inserted here, so the table starts empty.
                        stmt.executeUpdate("CREATE TABLE syncnum (id INTEGER PRIMARY KEY, syncnum INT);");
                        System.out.println("Создана таблица 'syncnum' в базе данных.");

                        ds = new SQLiteDataSource();
                        ds.setUrl(DB_PATH);
                    } else {
                        System.out.println("Ошибка доступа к базе данных.");
                    }
                } catch (SQLException e) {
                    // The error is only printed, leaving ds null so the check below throws.
                    System.out.println(e.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any other failure here ends the process with status 1.
            System.exit(1);
        }

        if (ds == null) { // Базу не удалось создать: ошибка выше уже выведена.
            throw new SQLException("Ошибка доступа к базе данных " + DB_FILE);
        }
        conn = ds.getConnection();
    }

    public Connection getConnection() {
        return conn;
    }

    /**
     * Each call stores and returns a new Statement; the earlier one is not closed here.
     */
    public Statement getStatement() throws SQLException {
        stmt = conn.createStatement();
        return stmt;
    }
}
