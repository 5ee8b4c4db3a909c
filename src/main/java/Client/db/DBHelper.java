/*
 * Reads and updates one sync counter kept in a syncnum table. Each method opens a new DBHandler,
 * stores it in the shared static field and runs its queries through that handler's Statement. SQL
 * errors are printed and not propagated, so callers get the default result. A missing row or a
 * value of zero or less counts as no counter: reads give 0, and the first increment inserts row id
 * 1 with value 1.
 */
package Client.db;

import Client.DBHandler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DBHelper {

    private static DBHandler dbHandler;

    public static int getSyncNum() {
        int syncnum = 0;
        try{
            dbHandler = new DBHandler();
            Statement stmt = dbHandler.getStatement();
            // LIMIT 1 reads at most one row, and if the table is empty the loop never runs and
            // syncnum stays 0.
            try (ResultSet resSet = stmt.executeQuery("SELECT * FROM syncnum LIMIT 1")) {
                while (resSet.next()) {
                    syncnum = resSet.getInt("syncnum");
                }
            }
            // Returns the stored value unchanged unless it is negative; for example, -3 is
            // reported as 0.
            if (syncnum > 0) {
                return syncnum;
            } else {
                return 0;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return syncnum;
    }

    public static void incrementSyncNum() throws SQLException {
        try{
            dbHandler = new DBHandler();
            Statement stmt = dbHandler.getStatement();
            int syncnum = 0;
            try (ResultSet resSet = stmt.executeQuery("SELECT * FROM syncnum LIMIT 1")) {
                while (resSet.next()) {
                    syncnum = resSet.getInt("syncnum");
                }
            }
            // For example, a stored 4 becomes 5. The UPDATE has no WHERE, so it sets every row,
            // and a missing or non-positive counter takes the INSERT branch instead.
            if (syncnum > 0) {
                syncnum++;
                stmt.execute("UPDATE 'syncnum' SET syncnum = " + syncnum + "; ");
            } else {
                stmt.execute("INSERT INTO 'syncnum' ('id', 'syncnum') VALUES ('1', 1); ");
            }
        }catch (SQLException e){
            e.printStackTrace();
        }
    }

    public static boolean setSyncNum(int num) throws SQLException {
        try{
            dbHandler = new DBHandler();
            Statement stmt = dbHandler.getStatement();
            // When num is not positive the write is skipped, and the method only reports whether a
            // positive counter already exists.
            if(num > 0){
                stmt.execute("UPDATE 'syncnum' SET syncnum = " + num + "; ");
            }
            int syncnum = 0;
            try (ResultSet resSet = stmt.executeQuery("SELECT * FROM syncnum LIMIT 1")) {
                while (resSet.next()) {
                    syncnum = resSet.getInt("syncnum");
                }
            }
            // True means a positive value is stored after the optional update. If no row exists,
            // the UPDATE changes nothing and the result is false.
            if (syncnum > 0) {
                return true;
            } else {
                return false;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

}
