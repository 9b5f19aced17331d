/*
 * Command-line entry that opens an existing HSQLDB file store under the given user and password
 * and ends it with SHUTDOWN SCRIPT, so the database writes its data out as a script. It checks the
 * layout of the arguments first and logs in with the ifexists property, so no store is created.
 * For an empty user name it logs in as the default user and adds the empty-named user as an admin
 * before the shutdown.
 */
package com.nortetix.sync;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * Main class of NortetixSyncUtils.jar, which the build packs with HSQLDB 2.4.1 and puts at the root of the classes.
 * {@link HsqlJoinStore#rewriteDatabase} runs that jar in a separate JVM when this application's HSQLDB refuses a
 * store with "wrong database file version", as it does a store written by HSQLDB 1.8. HSQLDB 2.4.1 is the last one
 * that still opens such a store; REWRITE opens it and rewrites it with SHUTDOWN SCRIPT as a plain script in the 2.x
 * format, which this application's HSQLDB reads.
 * <p>
 * Usage: {@code REWRITE -u <user> -p <password> <dataDir> <dbName>}; exits with a non-zero status if the rewrite fails.
 */
public class HsqlStoreRewriter {

   public static void main(String[] args) throws SQLException {
      // Arguments 0, 1 and 3 are fixed keywords; 2 is the user, 4 the password, 5 the data folder
      // and 6 the store name, so the store path is the folder joined with the name.
      if (args.length != 7 || !"REWRITE".equals(args[0]) || !"-u".equals(args[1]) || !"-p".equals(args[3])) {
         System.err.println("Usage: java -jar NortetixSyncUtils.jar REWRITE -u <user> -p <password> <dataDir> <dbName>");
         // Status 2 marks bad arguments, and the store is not opened at all then.
         System.exit(2);
      }
      String user = args[2];
      File store = new File(args[5], args[6]);
      Properties props = new Properties();
      // This application logs in to its stores with an empty user name and password, a user that HSQLDB 1.8 cannot
      // have: with that name the store is opened as HSQLDB's default user (SA), and the application's user is added
      if (!user.isEmpty()) {
         props.setProperty("user", user);
      }
      props.setProperty("password", args[4]);
      // A folder without the store must not get a new, empty one
      props.setProperty("ifexists", "true");
      try (Connection connection = DriverManager.getConnection("jdbc:hsqldb:file:" + store.getAbsolutePath(), props);
            Statement statement = connection.createStatement()) {
         if (user.isEmpty()) {
            statement.execute("CREATE USER \"\" PASSWORD '' ADMIN");
         }
         statement.execute("SHUTDOWN SCRIPT");
      }
      System.out.println("Rewrote " + store + " as a script");
   }
}
