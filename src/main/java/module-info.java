/**
 * Needs AWT and Swing, JDBC with the SQLite driver, and JNotify.
 */
module FileClient {
	requires java.desktop;
	requires java.sql;
	requires org.xerial.sqlitejdbc;
	requires jdk.unsupported;
	requires jnotify;
}
