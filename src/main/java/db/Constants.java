package db;

/**
 * The database that ExecuteQuery writes to: PostgreSQL on localhost. Building one sets the name
 * and credentials for every later write.
 */
public class Constants {
  public static String dbName;
  public static String userName;
  public static String password;

  public Constants(String dbName, String userName, String password) {
    Constants.dbName = dbName;
    Constants.userName = userName;
    Constants.password = password;
  }
}
