package compaq.Utility;

/**
 * Checks for characters that may not pass unchanged into the database.
 */
public class InvalidCharCheck
{
  /** Escapes a value for a quoted SQL literal: each single quote is doubled. */
  public static String sqlSafeThis(String value)
  {
    return value.replace("'", "''");
  }

} // end class
