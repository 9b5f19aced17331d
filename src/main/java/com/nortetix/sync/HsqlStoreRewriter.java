package com.nortetix.sync;

import java.io.File;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Command-line tool that rewrites an HSQL sync store as a plain SQL script with SHUTDOWN SCRIPT, so the next open
 * reads the store from its script instead of its binary data file. {@link HsqlJoinStore#rewriteDatabase} runs it in a
 * separate JVM on the classes of this application when opening a store fails with a file version error; the HSQLDB
 * used is the one this application ships.
 * <p>
 * Usage: {@code REWRITE -u <user> -p <password> <dataDir> <dbName>}; exits with status 1 if the rewrite fails.
 */
public class HsqlStoreRewriter {

   public static void main(String[] args) {
      if (args.length != 7 || !"REWRITE".equals(args[0]) || !"-u".equals(args[1]) || !"-p".equals(args[3])) {
         System.err.println("Usage: " + HsqlStoreRewriter.class.getName()
               + " REWRITE -u <user> -p <password> <dataDir> <dbName>");
         System.exit(2);
      }
      File dataFile = new File(args[5], args[6]);
      try {
         rewrite(dataFile, args[2], args[4]);
         System.out.println("Rewrote " + dataFile + " as a script");
      } catch (SQLException e) {
         System.out.println("Could not rewrite " + dataFile + ": " + e);
         e.printStackTrace(System.out);
         System.exit(1);
      }
   }

   static void rewrite(File dataFile, String user, String password) throws SQLException {
      Properties props = new Properties();
      props.setProperty("user", user);
      props.setProperty("password", password);
      // An empty folder must not get a new, empty store
      props.setProperty("ifexists", "true");
      props.setProperty("hsqldb.lock_file", "false");
      try (Connection connection = DriverManager.getConnection("jdbc:hsqldb:file:" + dataFile.getAbsolutePath(), props);
            Statement statement = connection.createStatement()) {
         statement.execute("SHUTDOWN SCRIPT");
      }
   }

   /**
    * @return the class path on which this class and the HSQLDB driver are found, for starting it in another JVM
    */
   static String classPath() throws URISyntaxException {
      return locationOf(HsqlStoreRewriter.class) + File.pathSeparator + locationOf(org.hsqldb.jdbc.JDBCDriver.class);
   }

   private static String locationOf(Class<?> type) throws URISyntaxException {
      return new File(type.getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath();
   }
}
