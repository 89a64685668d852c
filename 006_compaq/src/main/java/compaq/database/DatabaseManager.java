package compaq.database;

import compaq.Utility.DebugOutput;
import compaq.Utility.DebugSubsystem;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Hands out JDBC connections to the inventory database named by the system property
 * compaq.database.url.
 */
public class DatabaseManager
{
  public static DatabaseManager theDatabase = new DatabaseManager();

  public static DebugSubsystem databaseDebug = DebugOutput.getDebugSubsystem("Database");

  /** purpose names the caller in the debug output. */
  public Connection getConnection(String purpose) throws SQLException
  {
    String url = System.getProperty("compaq.database.url");
    DebugOutput.log(databaseDebug, 30, "DatabaseManager - connection for " + purpose + " to " + url);
    if (url == null)
      throw new SQLException("DatabaseManager - compaq.database.url is not set");
    return DriverManager.getConnection(url);
  }

} // end class
