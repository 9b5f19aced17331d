/*
 * Manages one on-disk HSQLDB sync database together with the bookkeeping tables that record
 * hub-to-spoke joins. The constructor opens the connection on a dedicated single-thread executor
 * and creates or upgrades the schema there. Most later database work is submitted to that
 * executor, or run inline through runSqlTask when already on it. Active HsqlSyncJoin objects are
 * cached by a "hub~spoke" identifier key and receive the same connection and worker thread, plus a
 * table lock and syncId map shared per node-group table. Static helpers open tuned connections,
 * repair a damaged database by rewriting it or rebuilding it from logs and backups, and close
 * connections with an optional checkpoint; close() comes last and shuts the executor down.
 */
package com.nortetix.sync;

import com.mchange.v2.c3p0.DataSources;
import com.nortetix.core.AppSettings;
import com.nortetix.core.ExceptionCoreUtils;
import com.nortetix.database.JDBCHelper;
import com.nortetix.database.JDBCUtils;
import com.nortetix.format.ByteLengthFormat;
import com.nortetix.infrastructure.ClassUtils;
import com.nortetix.io.IOUtils;
import com.nortetix.io.ProcessUtils;
import com.nortetix.io.RecursiveDirectoryScanner;
import com.nortetix.shared.DebugTimer;
import com.nortetix.thread.MyThreadFactory;
import com.nortetix.thread.ThreadUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Format;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.hsqldb.HsqlException;
import org.hsqldb.jdbc.JDBCPool;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Wraps an HSQLDB database. Each HsqlJoinStore represents a single database on
 * disk, and a single connection to it that is used from a dedicated worker thread.
 */
public class HsqlJoinStore implements AutoCloseable {

   private static final Logger log = Logger.getLogger(HsqlJoinStore.class.getName());

   /**
    * Pools keyed by string; shutdown destroys each one and then empties the map.
    */
   private static final Map<String, JDBCPool> dataSources = new HashMap<String, JDBCPool>(3);

   /**
    * Number of currently open HSQL connections, used for logging
    */
   private static final AtomicInteger connectionCount = new AtomicInteger();

   /**
    * Every time the schema is changed with a backwards-incompatible ALTER TABLE statement, increment this number;
    * otherwise, leave it unchanged.
    */
   private static final int CURRENT_SCHEMA_VERSION = 6;

   /**
    * Overwritten on every _openConnection with the driver DriverManager selects for that URL, so
    * it holds the driver of the most recent open and is shared by all instances.
    */
   public static Driver hsqlDriver;

   /**
    * URLs already tuned in this JVM; _openConnection checks it so the SET commands run only on the
    * first open of each URL, and since the key is the full URL, the local-file and server forms of
    * the same file count separately.
    */
   private static final Set<String> configuredDatabases = new HashSet<String>();

   /**
    * Opened on the worker thread; only use it from that thread
    */
   private final Connection conn;

   /**
    * Holds the failure that aborted construction and is null once the constructor succeeds;
    * validateWritability rethrows it.
    */
   private final SyncStoreException connectionError;

   /**
    * A cache for re-using SyncJoins that have previously been opened. Only stores active
    * joins; if a SyncJoin becomes inactive, it can be removed from this structure.
    * <p/>
    * The key is the hub name and spoke name joined together with '~'.
    */
   private final Map<String, HsqlSyncJoin> activeJoins = new LinkedHashMap<String, HsqlSyncJoin>();

   /**
    * Prepared statements owned by this store and closed by close() on the worker thread;
    * createGetSyncJoinStatement adds the join lookup statement.
    */
   private final Collection<PreparedStatement> cleanupList = new LinkedList<PreparedStatement>();

   /**
    * Created lazily in {@link #createGetSyncJoinStatement(Connection)}, which is synchronized on this instance
    */
   private PreparedStatement _getSyncJoin;

   /**
    * VARCHAR length of the nodeId columns, applied only when createSchema builds the tables, so a
    * different value has no effect on an existing database; reopen passes it on unchanged.
    */
   private final int pkNodeLength;

   protected final File dataDir;

   protected final String dbName;

   /**
    * A single-thread executor: tasks submitted to it run one at a time in submission order on
    * hsqlWorkerThread, which serialises every use of conn made through it.
    */
   protected final ExecutorService executorService;

   /**
    * Created on the worker thread by the constructor's opening task and used by getTableIdFor; it
    * caches its prepared statements in preparedStatementCache.
    */
   private JDBCHelper jdbc;

   /**
    * Shared with jdbc; close() closes and clears its statements before the connection is closed.
    */
   private HashMap<String, PreparedStatement> preparedStatementCache;

   /**
    * Captured from inside the opening task, so it is the executor's own thread; isWorkerThread
    * compares against it to decide whether runSqlTask may call a task inline.
    */
   protected final Thread hsqlWorkerThread;

   /**
    * Guarded by this instance's monitor through the synchronized getter and setter.
    */
   private Throwable syncJoinException = null;

   private static final boolean USE_CONNECTION_POOLING = false;

   /**
    * Starts at the epoch (0 ms) and keeps that value unless getExistingSchemaVersion can read the
    * schemaCreationDate column.
    */
   @NotNull
   private Date schemaCreationDate = new Date(0l);

   /**
    * One schema lock per data directory, shared by all instances
    */
   private static final ConcurrentMap<String, ReentrantReadWriteLock> syncJoinLocks = new ConcurrentHashMap<String, ReentrantReadWriteLock>();

   /**
    * This store's entry in syncJoinLocks, so instances opened on the same data directory path
    * share it; updateSchema holds its write lock while upgrading.
    */
   private final ReentrantReadWriteLock rwLock;

   /**
    * One ReentrantLock per key from tableDataIdFor, created on first use by tableLockFor and
    * handed to every join for that node group's table.
    */
   Map<String, ReentrantLock> tableDataToLock = new ConcurrentHashMap<String, ReentrantLock>();

   /**
    * Per-key syncId maps created by syncIdMapFor; each is shared by the joins of one node group's
    * table and holds at most 100,000 entries.
    */
   Map<String, Map<String, Long>> tableDataToSyncIdMap = new ConcurrentHashMap<String, Map<String, Long>>();

   /**
    * Prepares the environment for _openConnection: the directory is created if missing, and the
    * driver class is loaded so DriverManager.getDriver can resolve the HSQL URL; a missing class
    * becomes a SyncStoreException.
    */
   public static Connection openConnection(@NotNull File dataDirectory,
         String dbName, @Nullable String description) throws SyncStoreException {
      File dataDir = dataDirectory;
      if (!dataDir.exists() && !dataDir.mkdirs()) {
         throw new SyncStoreException(
               "Could not create HsqlSyncJoin data directory at " + dataDir);
      }

      // Keep HSQLDB from reconfiguring java.util.logging
      System.setProperty("hsqldb.reconfig_logging", "false");

      try {
         Class.forName("org.hsqldb.jdbc.JDBCDriver");
      } catch (ClassNotFoundException e) {
         throw new SyncStoreException(
               "hsql jar is not loaded in the classpath", e);
      }

      return _openConnection(dataDirectory, dbName, description);
   }

   /**
    * Open a connection to HSQL. If required, this method is responsible for repairing a corrupt HSQLDB database.
    * <p/>
    * Calls to this method are surrounded by {@link SyncDataIntegrityMonitor#openStarted(File, String)} and
    * openFinished().
    *
    * @param dataDirectory Directory containing the database
    * @param dbName Name of the database; data will be saved to (dbName).data, and the file will be called
    * dbName.script, dbName.properties, etc.
    * @param description Description of the operation
    * @return
    * @throws SyncStoreException
    */
   static Connection _openConnection(File dataDirectory, String dbName,
         String description) throws SyncStoreException {
      // Opens the connection and, on the first open of a URL in this JVM, tunes it; a connect
      // failure triggers rewriteDatabase and exactly one retry. openFinished runs in the finally
      // block whatever happens, pairing with the openStarted call below.
      Connection result;
      SyncDataIntegrityMonitor.openStarted(dataDirectory, dbName);
      try (DebugTimer ignored = new DebugTimer(
            "Opening HSQL connection to " + dbName + " in " + dataDirectory
                  + " (" + description + ")", true)) {
         AppSettings appSettings = AppSettings.getSharedInstance();

         File dataDir = dataDirectory;
         File dataFile = new File(dataDir, dbName);
         log.config(
               "Opening HSQL connection on thread " + Thread.currentThread()
                     .getName() + " to file at " + dataFile.getAbsolutePath());

         String url;
         // When the externalHsqlServer setting is true the URL targets an HSQL server on localhost
         // with the file path appended; otherwise HSQLDB opens the files in-process.
         if (Boolean.parseBoolean(appSettings.getProperty("externalHsqlServer"))) {
            url = "jdbc:hsqldb:hsql://localhost;file:" + dataFile
                  .getAbsolutePath();
         } else {
            url = "jdbc:hsqldb:file:" + dataFile.getAbsolutePath();
         }
         // Both settings arrive as strings; a non-numeric maxSyncDatabaseSize makes parseInt throw
         // NumberFormatException, which is not among the caught types and so leaves this method
         // unwrapped.
         String desiredCacheSize = AppSettings.getSharedInstance()
               .getProperty("internalDatabaseCache", "15000");
         int maxSizeInGigabytes = Integer.parseInt(AppSettings.getSharedInstance()
               .getProperty("maxSyncDatabaseSize", "256"));
         int cacheRows = 4000000;
         Properties props = new Properties();
         props.setProperty("hsqldb.cache_size", desiredCacheSize);
         props.setProperty("hsqldb.cache_rows", String.valueOf(cacheRows));
         props.setProperty("hsqldb.nio_data_file", "false");

         // The cache file scale is half the configured gigabyte limit, and preSyncValidate
         // multiplies it back by two; with the default 256 the scale is 128.
         int fileScale = maxSizeInGigabytes / 2;
         props.setProperty("hsqldb.cache_file_scale", String.valueOf(fileScale));
         props.setProperty("hx.keep_log", "1");
         props.setProperty("check_props", "true");
         props.setProperty("hsqldb.lock_file", "false");

         log.info("HSQL connection properties: " + props);

         Connection connection;
         hsqlDriver = DriverManager.getDriver(url);
         // Empty user and password are passed, the same values rewriteDatabase hands to the
         // external rewrite.
         props.setProperty("user", "");
         props.setProperty("password", "");
         try {
            connection = hsqlDriver.connect(url, props);
         } catch (SQLException e) {
            // rewriteDatabase returns only after a rewrite or rebuild has finished and throws
            // otherwise, so the database is reopened once; an SQLException from this second
            // connect is not retried.
            rewriteDatabase(e, dataDirectory, dbName, "", "");
            // Retry after the database was rewritten or rebuilt
            connection = hsqlDriver.connect(url, props);
         }
         result = connection;

         // The commit in the finally block runs even when a tuning step throws, so the connection
         // is not left inside an open transaction.
         try (Statement statement = connection.createStatement()) {
            // Only configure each database URL once
            if (!configuredDatabases.contains(url)) {
               // Transaction control is switched to LOCKS only when the database reports some
               // other mode.
               ResultSet rs = statement.executeQuery("CALL TRANSACTION_CONTROL()");
               rs.next();
               if (!"LOCKS".equals(rs.getString(1))) {
                  String cmd = "SET DATABASE TRANSACTION CONTROL LOCKS;";
                  log.info(cmd);
                  statement.execute(cmd);
               }
               rs.close();

               // NIO file access is turned off when the stored property says it is on, matching
               // the hsqldb.nio_data_file=false connection property.
               rs = statement.executeQuery(
                     "SELECT PROPERTY_VALUE FROM INFORMATION_SCHEMA" +
                           ".SYSTEM_PROPERTIES WHERE " +
                           "PROPERTY_NAME='hsqldb.nio_data_file'");
               rs.next();
               boolean useNio = Boolean.parseBoolean(rs.getString(1));
               if (useNio) {
                  String cmd = "SET FILES NIO FALSE";
                  log.info(cmd);
                  statement.execute(cmd);
               }
               rs.close();

               rs = statement.executeQuery(
                     "SELECT PROPERTY_VALUE FROM INFORMATION_SCHEMA" +
                           ".SYSTEM_PROPERTIES WHERE " +
                           "PROPERTY_NAME='hsqldb.cache_size'");
               rs.next();
               String cacheSize = rs.getString(1);
               // Compared as strings, so only the exact text of the configured value counts as a
               // match; any difference issues SET FILES CACHE SIZE with that value.
               if (cacheSize.equals(desiredCacheSize)) {
                  log.info("Cache size is already set to " + cacheSize +
                        "; will not change.");
               } else {
                  String cmd = "SET FILES CACHE SIZE " + desiredCacheSize;
                  log.info(cmd);
                  statement.execute(cmd);
               }
               rs.close();

               String cmd = "SET DATABASE EVENT LOG LEVEL 3";
               log.info(cmd);
               statement.execute(cmd);

               // Recorded only after all steps succeed; if one throws, the URL stays unconfigured
               // and the next open repeats the tuning.
               configuredDatabases.add(url);
               log.info("Did set up HSQL database " + url);
            }
         } finally {
            result.commit();
         }

         // Counted only after the open and tuning succeeded; closeConnection's task decrements it.
         int openCount = connectionCount.incrementAndGet();
         log.log(Level.CONFIG,
               "[CONNECTION] " + dataFile + ": Opened a new HSQL connection, "
                     + "bringing total count to " + openCount
                     + ". Description: " + description
                     + ". Connection properties: " + props);
      } catch (SQLException | HsqlException | IOException e) {
         throw new SyncStoreException(e);
      } finally {
         SyncDataIntegrityMonitor.openFinished(dataDirectory, dbName);
      }
      return result;
   }

   /**
    * A version mismatch is first rewritten by NortetixSyncUtils.jar in a separate JVM. Any other
    * error, or a failed rewrite, rebuilds the database from its logs. The method returns normally
    * only after one of them completes, and the caller then retries the connection.
    */
   public static void rewriteDatabase(Exception e, File dataDirectory,
         String dbName, String username, String password)
         throws SQLException, IOException {
      // Chosen by message text: only an exception whose message contains "wrong database file
      // version" attempts the rewrite. The bundled utility jar is copied to a temp file and run
      // with the java executable as REWRITE with user, password, directory and dbName; a normal
      // return from doShellCommand ends the method. Any failure, including a missing resource, is
      // logged and falls through to the rebuild.
      if (e.getMessage().contains("wrong database file version")) {
         log.log(Level.SEVERE, "The HSQL database at " + dataDirectory +
               " named " + dbName + " was written with a different version of" +
               " HSQLDB. Re-writing binary database using the SCRIPT command," +
               " then trying again.");
         // We need to run a re-write first
         try {
            try (InputStream jarStream = ClassUtils
                  .getResourceAsStream(HsqlJoinStore.class, "/NortetixSyncUtils.jar")
                  .orElseThrow(() -> new RuntimeException(
                        "Cannot find NortetixSyncUtils.jar using classloader"))) {

               try {
                  File tempJar = File.createTempFile("NortetixSyncUtils", ".jar");
                  try (OutputStream tempStream = Files
                        .newOutputStream(tempJar.toPath())) {
                     IOUtils.writeInputToOutput(jarStream, tempStream, 8192);
                  }

                  ProcessUtils.doShellCommand(
                        new String[]{ProcessUtils.getJavaPath(), "-jar",
                              tempJar.getAbsolutePath(), "REWRITE", "-u",
                              username, "-p", password,
                              dataDirectory.getAbsolutePath(), dbName}, null,
                        null);
                  log.info("Database re-write was successful");
                  return;
               } catch (Exception ex) {
                  log.log(Level.SEVERE, "Could not rewrite database", ex);
               }
            }
         } catch (Exception e1) {
            // If that didn't work, we'll delete and rebuild the whole database
            log.log(Level.SEVERE,
                  "Re-writing using SCRIPT failed; will try another strategy",
                  e1);
         }
      }

      // Reached for every other error and after a failed rewrite; the rebuild gets no backup
      // directory, so only the files in dataDirectory feed it.
      log.log(Level.WARNING,
            "Rewriting database due to exception: " + e, e);
      try (DebugTimer dt = new DebugTimer(
            "Rebuild HSQL database from logs")) {
         rebuildHsqlDatabaseFromLogs(dataDirectory, null, dbName, dt);
      }
   }

   /**
    * Attempt to repair a damaged database via the Java API only. This may run out of memory if a database is sufficiently
    * damaged.
    * @param dbPath Full path to the HSQL database, without file extension
    * @throws SQLException
    */
   public static void repairHsqldb(String dbPath) throws SQLException {
      // Opening with hx.recover set makes the driver recover the database; the table listing only
      // logs what survived, and SHUTDOWN closes the database and releases its files before
      // rebuildHsqlDatabaseFromLogs renames them into place. Errors propagate as SQLException to
      // that caller, which then discards its repair directory.
      log.info("Opening HSQL connection for database repair on thread " +
            Thread.currentThread().getName() + " to file at " + dbPath);

      String url = "jdbc:hsqldb:file:" + dbPath;
      Properties props = new Properties();
      props.setProperty("hx.recover", "true");
      props.setProperty("hx.keep_log", "1");
      props.setProperty("user", "");
      props.setProperty("password", "");

      try (Connection conn = DriverManager.getConnection(url, props);
            Statement statement = conn.createStatement();
            ResultSet tables = conn.getMetaData()
                  .getTables(null, "PUBLIC", null, null)) {
         while (tables.next()) {
            log.info("Recovered table: " + tables.getString(3));
         }
         statement.executeQuery("SHUTDOWN");
      }

      log.info("Successfully repaired database at " + dbPath);
   }

   /**
    * Rebuilds a damaged HSQL database from its log and properties files, plus the files of the most recent .tar.gz
    * backup if a backup directory is given. These are copied into a temporary repair directory together with a fresh
    * script file, the database is opened in recovery mode, and then the damaged directory is moved aside (or deleted)
    * and replaced with the repaired one.
    * <p/>
    * This method is blocking; if it fails, it will throw an exception and leave the damaged database on disk
    * @param existingDir Directory containing the damaged database
    * @param backupDir Optional folder to search for .tar.gz backups
    * @param dbName Name of the database
    * @param dt Timer used for profiling
    * @throws IOException
    * @throws SQLException
    */
   public static void rebuildHsqlDatabaseFromLogs(File existingDir,
         @Nullable File backupDir, String dbName, DebugTimer dt)
         throws IOException, SQLException {
      // Steps in order: create a unique RepairTempDirectory beside existingDir, copy in the .log
      // and .properties files, write a fresh script from the template, extract the chosen backup
      // over it, recover with repairHsqldb, then swap directories. Until the swap begins,
      // existingDir is left untouched.
      String msg = "Create HSQL script starting file and copy over log files from " +
            existingDir.getAbsolutePath() +
            " into repair directory, using backupDir " + backupDir;
      dt.markTime(msg);
      log.info(msg);
      File repairDir = IOUtils.ensureUniqueFilename(
            new File(existingDir.getParentFile(), "RepairTempDirectory"), false);
      // mkdir is enough because the parent is existingDir's parent, which already exists.
      if (!repairDir.exists() && !repairDir.mkdir()) {
         throw new IOException(
               "Could not create a temporary repair directory at " + repairDir +
                     "; check permissions (running as user '" +
                     System.getProperty("user.name") + "'");
      }

      // listFiles returns null when the directory cannot be read, which is turned into an
      // IllegalStateException.
      File[] logFiles = existingDir.listFiles(
            (dir, name) -> name.endsWith(".log") ||
                  name.endsWith(".properties"));
      if (logFiles == null) {
         throw new IllegalStateException(
               "Could not read from directory at " + existingDir);
      }
      log.info("Copying " + logFiles.length + " log files from existing " +
            "directory '" + existingDir + "' to repair directory '" +
            repairDir + "'");
      for (File logFile : logFiles) {
         IOUtils.copyFile(logFile, new File(repairDir, logFile.getName()));
      }

      // Create the starting SCRIPT file. This will have a unique HSQLDB
      // signature
      String template;
      try (InputStream stream = ClassUtils
            .getResourceAsStream(HsqlJoinStore.class, "hsql_template.txt")
            .orElseThrow(() -> new RuntimeException(
                  "Missing hsql_template.txt in classloader"))) {
         template = IOUtils.inputStreamAsString(stream);
      }
      // Build the name from the current time in millis as hex, padded to 16 digits
      String uniqueDatabaseName = Long.toHexString(System.currentTimeMillis());
      uniqueDatabaseName = "0000000000000000" + uniqueDatabaseName;
      uniqueDatabaseName = uniqueDatabaseName
            .substring(uniqueDatabaseName.length() - 16);
      // Trace: a hex time of "abc123" is padded to "0000000000abc123", the first six of its 16
      // digits are dropped to leave "0000abc123", and the result is "HSQLDB0000ABC123", which
      // replaces the {0} placeholder in the template.
      uniqueDatabaseName = "HSQLDB" +
            uniqueDatabaseName.substring(6).toUpperCase(Locale.ENGLISH);
      template = template.replace("{0}", uniqueDatabaseName);
      File scriptFile = new File(repairDir, dbName + ".script");
      // Written as UTF-8 under dbName.script, the file repairHsqldb reaches through the path
      // repairDir/dbName.
      try (FileOutputStream out = new FileOutputStream(scriptFile)) {
         IOUtils.writeInputToOutput(
               new ByteArrayInputStream(template.getBytes("UTF-8")), out, 8192);
      }

      dt.markTime("Copy over most recent backup");
      // Without a backup directory, or with no file in it ending in .tar.gz, the rebuild uses only
      // the copied logs, properties and fresh script; otherwise the file taken is the last one in
      // the array listFiles returns.
      if (backupDir != null) {
         File[] backupFiles = backupDir
               .listFiles((dir, name) -> name.endsWith(".tar.gz"));
         if (backupFiles != null && backupFiles.length > 0) {
            File mostRecentBackup = backupFiles[backupFiles.length - 1];
            try (TarArchiveInputStream tarStream = new TarArchiveInputStream(
                  new GZIPInputStream(Files.newInputStream(mostRecentBackup
                        .toPath())))) {
               TarArchiveEntry entry;
               // Directory entries are skipped and every file entry is written under repairDir at
               // its entry name, replacing any file of that name copied or written above; each
               // keeps its archived modification time.
               while ((entry = tarStream.getNextTarEntry()) != null) {
                  if (entry.isDirectory()) {
                     continue;
                  }
                  File outputFile = new File(repairDir, entry.getName());
                  try (FileOutputStream tarOut = new FileOutputStream(
                        outputFile)) {
                     // TarArchiveInputStream reports end-of-stream at the end of the current
                     // entry, so copying to end-of-stream copies exactly one file.
                     IOUtils.writeInputToOutput(tarStream, tarOut, 8192);
                  }
                  outputFile.setLastModified(entry.getLastModifiedDate()
                        .getTime());
               }
            }
         }
      }


      // For debugging, log the total size of the files we have
      long[] totalSize = {0};
      // The filter is used only to sum lengths into a one-element array, since a lambda cannot
      // assign a local variable; it accepts every file, the returned array is ignored, and only
      // the top level of repairDir is counted.
      repairDir.listFiles(pathname -> {
         totalSize[0] += pathname.length();
         return true;
      });
      log.info("Total size of all files is " +
            new ByteLengthFormat().format(totalSize[0]));

      String dbPath = new File(repairDir, dbName).getAbsolutePath();
      // On a failed recovery the temporary directory is deleted, a deletion error is only logged,
      // and the original SQLException is rethrown, leaving existingDir in place.
      try {
         repairHsqldb(dbPath);
      } catch (SQLException e) {
         try {
            IOUtils.deleteRecursive(repairDir);
         } catch (Throwable t) {
            log.log(Level.SEVERE,
                  "Exception occurred deleting temporary repair directory", t);
         }
         throw e;
      }

      dt.markTime("Wait a few seconds before archiving");
      // An interrupt during either two-second pause becomes a RuntimeException and abandons the
      // swap at that point.
      try {
         Thread.sleep(2000);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }

      dt.markTime("Archive old sync data and replace it");
      // The damaged directory is renamed to a unique "<name>_damaged" sibling; if renaming fails
      // it is deleted, and if that fails too the exception reports where the repaired copy was
      // left.
      File moveAside = IOUtils.ensureUniqueFilename(new File(
            existingDir.getParentFile(), existingDir.getName() + "_damaged"), false);
      if (existingDir.renameTo(moveAside)) {
         log.info("Moved database from " + existingDir + " to " + moveAside);
      } else {
         log.warning("Could not move " + existingDir + " to " + moveAside +
               "; will delete instead.");
         try {
            IOUtils.deleteRecursive(existingDir);
         } catch (IOException e) {
            throw new IOException("The old sync data folder at '" +
                  existingDir +
                  "' could not be moved or deleted. The new, repaired sync " +
                  "data folder was left at '" + repairDir.getAbsolutePath() +
                  "'. Manually move the old sync data out of the way and " +
                  "replace it with the repaired sync data.", e);
         }
      }
      dt.markTime("Wait a few seconds after archiving");
      try {
         Thread.sleep(2000);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      }

      // Final step: the repair directory takes over the original name; a failure here leaves the
      // data only in repairDir, which the exception names.
      if (repairDir.renameTo(existingDir)) {
         log.info("The repaired sync data has been moved to " + existingDir);
      } else {
         throw new IOException("The sync data was successfully repaired, " +
               "but it could not be moved to the correct location and was " +
               "left at " + repairDir.getAbsolutePath());
      }
   }

   /**
    * Runs on the worker thread while the caller waits. With rewindTo null, each matching SyncJoin
    * row is deleted; with a date, each matching join whose last sync is later than rewindTo has
    * its SyncTimes set back and its SyncState rows modified since then marked for resync. A null
    * hubNames applies the change to every join.
    */
   public void rewindLastSyncTimetamp(@Nullable final Date rewindTo, @Nullable final Collection<String> hubNames) throws SyncStoreException {
      Future<Object> future = executorService.submit((Callable<Object>)() -> {
         log.warning("Rewinding last sync timestamp to " + rewindTo + " for " +
               "tables: " + hubNames);
         try {
            // Updates use their own statement so that the open result set stays usable
            try (Statement stmt = conn.createStatement();
                  Statement updateStmt = conn.createStatement()) {

               StringBuilder sql = new StringBuilder();
               sql.append(
                     "SELECT joinId, initialSyncMode FROM SyncJoin t1");
               if (rewindTo != null) {
                  sql.append(" INNER JOIN SyncTimes t2 ON t1.joinId=t2.joinId");
               }
               // Trace for hubNames ["Orders"] and rewindTo at 1000 ms: the query ends "INNER JOIN
               // SyncTimes t2 ON t1.joinId=t2.joinId WHERE (t1.hubName LIKE '%Orders') AND
               // t2.lastSyncTimestamp > 1000". Each name matches as a suffix of the stored
               // hubName.
               if (hubNames != null || rewindTo != null) {
                  sql.append(" WHERE ");
                  String delim = "";
                  if (hubNames != null) {
                     sql.append('(');
                     String delim2 = "t1.hubName LIKE ";
                     for (String hubName : hubNames) {
                        // Single quotes are doubled so a name containing an apostrophe stays
                        // inside the SQL literal; a null name becomes the text "null".
                        sql.append(delim2).append("'%" + String.valueOf(hubName).replace("'", "''") + "'");
                        delim2 = " OR t1.hubName LIKE ";
                     }
                     sql.append(')');
                     delim = " AND ";
                  }
                  if (rewindTo != null) {
                     sql.append(delim).append("t2.lastSyncTimestamp > " + rewindTo.getTime());
                  }
               }
               log.info("Rewind SQL statement: " + sql);
               try (ResultSet rs = stmt.executeQuery(sql.toString())) {
                  while (rs.next()) {
                     int joinId = rs.getInt(1);
                     // Without a date only the SyncJoin row is deleted; the join's SyncTimes and
                     // SyncState rows are not touched by this statement.
                     if (rewindTo == null) {
                        int deletedRows = updateStmt.executeUpdate(
                              "DELETE FROM SyncJoin WHERE joinId=" +
                                    joinId);
                        log.info("Deleted " + deletedRows +
                              " rows from SyncJoin table with joinId " +
                              joinId);
                     } else {
                        log.info("Setting SyncTimes for joinId " + joinId +
                              " to " + rewindTo);
                        // The >= on modstamp includes rows stamped exactly at rewindTo, while the
                        // selection above uses a strict >, so a join whose last sync equals
                        // rewindTo is not rewound at all.
                        updateStmt.executeUpdate(
                              "UPDATE SyncTimes SET lastSyncTimestamp =" +
                                    rewindTo.getTime() + " WHERE " +
                                    "joinId=" + joinId);
                        // Force a resync for modified records
                        updateStmt.executeUpdate(
                                    "UPDATE SyncState SET "
                                          + "spokeEtag='resync', "
                                          + "hubEtag='resync' "
                                          + "WHERE joinId=" + joinId
                                          + " AND modstamp >= " + rewindTo.getTime());
                     }
                  }
               }
            }
            log.info("Finished rewinding");
            return null;
         } catch (SQLException e1) {
            throw new SyncStoreException(e1);
         }
      });
      // Waits for the task; an ExecutionException is passed to ExceptionCoreUtils with
      // SyncStoreException as the expected type.
      try {
         ThreadUtil.getUninterruptible(future);
         return;
      } catch (ExecutionException e) {
         throw ExceptionCoreUtils.rethrowTypeSafeException(e, false, true,
               SyncStoreException .class);
      }
   }

   /**
    * Refuses a sync when the data file is within 1 GiB of the size limit implied by
    * hsqldb.cache_file_scale. Trace: scale 128 gives a limit of 1 GiB × 128 × 2 = 256 GiB and a
    * threshold of 255 GiB, and a larger dbName.data file throws AbortException. It queries conn on
    * the calling thread rather than through the worker.
    */
   public void preSyncValidate() throws AbortException {
      log.finer("preSyncValidate on thread " + Thread.currentThread()
         .getName());
      try {
         Statement statement = conn.createStatement();
         ResultSet rs = statement.executeQuery(
               "select property_value from information_schema" +
                     ".system_properties where " +
                     "property_name='hsqldb.cache_file_scale'");
         rs.next();
         int fileScale = rs.getInt(1);
         // The product 1024*1024*1024 is computed in int but equals 2^30, which fits; the
         // multiplication by fileScale happens in long.
         long oneGig = 1024 * 1024 * 1024;
         long maxFileSize = oneGig * fileScale * 2;
         long validationThreshold = maxFileSize - oneGig;

         File dataFile = new File(dataDir, dbName + ".data");
         if (dataFile.length() > validationThreshold) {
            Format f = new ByteLengthFormat();
            throw new AbortException("The sync data file at " +
                  dataFile.getAbsolutePath() + " is " +
                  f.format(dataFile.length()) + ", which is too large for" +
                  " the sync to proceed." +
                  " To solve this problem, right-click on the configuration" +
                  " name and either reset or compact the sync data.", false);
         }
      } catch (SQLException e) {
         throw new SyncStoreException(
               "Could not read the HSQL Sync database because of an error: " + e, e);
      }
   }

   /**
    * With includeLogFiles, sums the lengths of every file the scanner yields from dataDir;
    * otherwise returns the length of the fixed file mirrorsync.data in dataDir, whatever dbName
    * is, which is 0 when that file does not exist.
    */
   public long getSizeOnDisk(boolean includeLogFiles) {
      long result;
      if (includeLogFiles) {
         result = 0l;
         RecursiveDirectoryScanner scanner = new RecursiveDirectoryScanner(
               dataDir, null);
         while (scanner.hasNext()) {
            result += scanner.next().length();
         }
      } else {
         result = new File(dataDir, "mirrorsync.data").length();
      }
      return result;
   }

   /**
    * closeConnection handles checkpoint and checkpointDefrag along the same path, differing only
    * in the CHECKPOINT command, while shutdown ends every connection to the database.
    */
   public enum ShutdownMode {
      noCheckpoint, checkpoint, checkpointDefrag, shutdown;
   }

   /**
    * In general, use this method to close all database connections. If an executor service is given, the work is
    * queued on it, so you can safely call this method from the GUI thread; otherwise it runs on the calling thread.
    *
    * @param connection The SQL connection to the HSQL database
    * @param shutdownMode noCheckpoint only closes the connection; checkpoint and checkpointDefrag issue CHECKPOINT or
    * CHECKPOINT DEFRAG before closing, unless a transaction is active; shutdown issues CHECKPOINT and SHUTDOWN, which
    * closes ALL connections to this database. After a SHUTDOWN, a new connection must be opened to use the database.
    * @param description Description of the connection that was closed
    * @param executorService Optional; will run tasks on this SQL thread
    */
   @SuppressWarnings("WeakerAccess")
   public static void closeConnection(final Connection connection,
         ShutdownMode shutdownMode,
         @Nullable final String description,
         @Nullable ExecutorService executorService) {
      // The close work is built as a Runnable so it can run inline or be queued; when queued, it
      // runs after every task submitted earlier to the same executor.
      log.log(Level.INFO, "Queueing command to close HSQL connection on thread "
            + Thread.currentThread().getName() + ": " + description);
      ShutdownMode finalShutdownMode = shutdownMode;
      Runnable runnable = () -> {
         log.log(Level.INFO, "Closing HSQL Connection on thread " +
               Thread.currentThread()
               .getName() + ", shutdown mode: " + finalShutdownMode);
         String dbUrl = "<unknown>";
         try {
            try {
               // Committing first persists any open transaction; a failed commit is logged and the
               // close goes ahead.
               connection.commit();
            } catch (SQLException e) {
               log.log(Level.WARNING,
                     "Commit failed when closing HSQL " +
                           "connection", e);
            }
            // The URL, stripped of either HSQL prefix, serves only the log lines and stays
            // "<unknown>" if anything before this throws.
            dbUrl = connection.getMetaData().getURL();
            String localPrefix = "jdbc:hsqldb:file:";
            String externalPrefix = "jdbc:hsqldb:hsql://localhost;file:";
            if (dbUrl.startsWith(localPrefix)) {
               dbUrl = dbUrl.substring(localPrefix.length());
            } else if (dbUrl.startsWith(externalPrefix)) {
               dbUrl = dbUrl.substring(externalPrefix.length());
            }
            if (finalShutdownMode == ShutdownMode.noCheckpoint) {
               connection.close();
            } else if (finalShutdownMode == ShutdownMode.shutdown) {
               log.info("closeConnection called with shutdownMode set; this" +
                     " " +
                     "will close ALL connections to this database");
               // try-with-resources on the same connection closes it after SHUTDOWN, including
               // when a statement throws.
               try (Connection connectionToClose = connection) {
                  try (Statement statement = connection.createStatement()) {
                     statement.execute("CHECKPOINT");
                     statement.execute("SHUTDOWN");
                     log.info(
                           "SHUTDOWN completed successfully; all " +
                                 "connections should now be closed.");
                  }
               }
            } else {
               DebugTimer dt = new DebugTimer(
                     "Closing connection and performing checkpoint");
               try (Connection connectionToClose = connection) {
                  try (Statement statement = connection.createStatement()) {
                     // An active transaction in any session makes the CHECKPOINT be skipped; the
                     // connection is still closed.
                     boolean isTransactionActive = checkActiveTransactions(statement);
                     // Only run CHECKPOINT if there are no active transactions
                     if (isTransactionActive) {
                        log.warning(
                              "At least one active transaction is in" +
                                    " progress; will skip CHECKPOINT");
                     } else {
                        boolean defrag = finalShutdownMode == ShutdownMode.checkpointDefrag;
                        if (defrag) {   
                          log.info("defrag set to true in closeConnection");
                        }
                        statement.execute(defrag ? "CHECKPOINT DEFRAG" : "CHECKPOINT");
                     }
                  }
               } finally {
                  dt.stop(100);
               }
            }
         } catch (Throwable t) {
            // Every error is logged rather than thrown, so callers never see a close failure, and
            // the counter below is decremented either way.
            log.log(Level.SEVERE, "Error when closing connection", t);
         }
         int remainingCount = connectionCount.decrementAndGet();
         log.log(Level.INFO,
               "[CONNECTION] " + dbUrl +
                     ": After closing the HSQL " +
                     "connection, there are " + remainingCount +
                     " connections still open. (Description: " + description
                     + ")");
      };
      // Without an executor the close runs on the calling thread, which then uses the connection
      // directly.
      if (executorService == null) {
         runnable.run();
      } else {
         executorService.submit(runnable);
      }
   }

   /**
    * Both submit to the single worker thread, so the work runs after already queued database
    * tasks; a task running there that waits on another submission to the same executor would never
    * finish.
    */
   public Future<?> runOnWorkerThread(Runnable runnable) {
      return executorService.submit(runnable);
   }

   public <T> Future<T> callOnWorkerThread(Callable<T> callable) {
      return executorService.submit(callable);
   }

   /**
    * Returns true when any row of SYSTEM_SESSIONS has an open transaction and logs each such
    * session at CONFIG; a query failure becomes a SyncStoreException, which inside
    * closeConnection's task is caught and logged.
    */
   private static boolean checkActiveTransactions(Statement statement)
         throws SyncStoreException {
      try {
         ResultSet rs = statement.executeQuery(
               "SELECT SESSION_ID, CONNECTED, AUTOCOMMIT, TRANSACTION_SIZE" +
                     ", WAITING_FOR_THIS, THIS_WAITING_FOR, CURRENT_STATEMENT" +
                     ", LATCH_COUNT " +
                     "FROM INFORMATION_SCHEMA.SYSTEM_SESSIONS WHERE " +
                     "transaction IS TRUE");
         boolean isTransactionActive = false;
         while (rs.next()) {
            isTransactionActive = true;
            log.config("Active transactions in progress. " +
                  "SESSION_ID:" + rs.getObject(1) + ", " +
                  "CONNECTED: " + rs.getObject(2) + ", " +
                  "AUTOCOMMIT: " + rs.getObject(3) + ", " +
                  "TRANSACTION_SIZE: " + rs.getObject(4) + ", " +
                  "WAITING_FOR_THIS: " + rs.getObject(5) + ", " +
                  "THIS_WAITING_FOR: " + rs.getObject(6) + ", " +
                  "CURRENT_STATEMENT: " + rs.getObject(7) + ", " +
                  "LATCH_COUNT: " + rs.getObject(8));
         }
         return isTransactionActive;
      } catch (SQLException e) {
         throw new SyncStoreException(e);
      }
   }

   /**
    * Clears the static recordCounts of HsqlSyncJoin under that map's own monitor; no connection is
    * touched.
    */
   public static void resetConnectionCache() {
      log.info("Resetting connection cache");
      synchronized (HsqlSyncJoin.recordCounts) {
         HsqlSyncJoin.recordCounts.clear();
      }
   }

   /**
    * Create a new HSQLDB SyncJoin that automatically manages the schema and provides access to each HsqlSyncJoin.
    *
    * @param dataDir Directory containing the database files
    * @param dbName Database name such as 'mirrorsync'. The files containing data will be called dbName.data,
    * dbName.log, dbName.backup, dbName.properties, etc.
    * @throws SyncStoreException
    */
   public HsqlJoinStore(File dataDir, String dbName) throws SyncStoreException {
      // Delegates with 255 as the nodeId column length.
      this(dataDir, dbName, 255);
   }

   /**
    * Create a new HSQLDB SyncJoin that automatically manages the schema and provides access to each HsqlSyncJoin.
    *
    * @param dataDir Directory containing the database files
    * @param dbName Database name such as 'mirrorsync'. The files containing data will be called dbName.data,
    * dbName.log, dbName.backup, dbName.properties, etc.
    * @param pkNodeLength The length of the VARCHAR column to use for nodeId values; e.g. 255
    * @throws SyncStoreException
    */
   public HsqlJoinStore(final File dataDir, final String dbName, int pkNodeLength) throws SyncStoreException {
      // Opens the connection on a new single-thread executor and blocks until the opening task
      // returns the connection and its thread. If that task fails the executor is stopped with
      // shutdownNow, and any failure is wrapped in a SyncStoreException, stored in connectionError
      // and thrown.
      File existingDbDir = dataDir;
      final String existingDbName = dbName;
      this.pkNodeLength = pkNodeLength;

      try {
         this.dataDir = existingDbDir;
         this.dbName = existingDbName;
         executorService = Executors.newSingleThreadExecutor(
               new MyThreadFactory("Hsql worker thread"));


         // computeIfAbsent keyed by the absolute path gives instances on the same directory in
         // this JVM the same lock object.
         rwLock = syncJoinLocks.computeIfAbsent(existingDbDir.getAbsolutePath(),
               key -> new ReentrantReadWriteLock());

         /*
          * Open the connection on the worker thread and remember that thread,
          * so all database calls are made from the same thread.
          *
          * Every HsqlSyncJoin uses the same thread to avoid locking
          * issues (JDBC, the DB engine, the PreparedStatement instances and
          * perhaps the ResultSet instances aren't always thread-safe)
          */
         Future<Object[]> future = executorService.submit(() -> {
            Connection connection = openConnection(dataDir, dbName, "(1) " +
                  "Create new HsqlJoinStore");
            try {
               log.info("Using HXSQL " +
                     connection.getMetaData().getDatabaseProductVersion());
            } catch (
            SQLException e1) {
               throw new RuntimeException(e1);
            }

            // These fields are written on the worker thread; completing the Future happens-before
            // get returns, so the constructing thread sees them after the wait below.
            preparedStatementCache = new HashMap<String, PreparedStatement>();
            jdbc = new JDBCHelper(connection)
                  .withPreparedStatementCache(preparedStatementCache);

            // Creates or upgrades the schema if needed
            createGetSyncJoinStatement(connection);

            Thread workerThread = Thread.currentThread();
            return new Object[] {connection, workerThread};
         });
         Object[] taskResult;
         try {
            // The returned array carries two values across threads: the connection and the
            // executor's thread, later compared by isWorkerThread.
            taskResult = ThreadUtil.getUninterruptible(future);
         } catch (ExecutionException e) {
            executorService.shutdownNow();
            throw ExceptionCoreUtils.rethrowUnchecked(e);
         }
         conn = (Connection)taskResult[0];
         hsqlWorkerThread = (Thread)taskResult[1];
      } catch (Exception e) {
         connectionError = new SyncStoreException(
               "Could not open connection to HSQL: " + e, e);
         throw connectionError;
      }
      connectionError = null;
   }

   /**
    * Creates seven tables, the syncId sequence, the indexes and a unique constraint, and inserts
    * the single SyncJoinSettings row at CURRENT_SCHEMA_VERSION, so updateSchema finds nothing to
    * do on a fresh database. The result must match what running every upgrade step in updateSchema
    * produces. Any SQLException rolls back and is rethrown as SyncStoreException.
    */
   private void createSchema(Connection connection)
         throws SyncStoreException {
      try {
         log.info("SyncJoin tables do not exist; creating.");
         try (Statement stmt = connection.createStatement()) {
            String sql;
            sql = "CREATE CACHED TABLE SyncTimes( " +
                  "id INTEGER GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY, " +
                  "lastSyncTimestamp BIGINT NOT NULL, " +
                  "lastHubSyncToken VARCHAR(255), " +
                  "lastSpokeSyncToken VARCHAR(255), " +
                  "joinId INTEGER NOT NULL, " +
                  // Configuration UUID
                  "configId CHAR(36))";
            stmt.execute(sql);

            // Each HsqlSyncJoin has a hub node and a spoke node.
            sql = "CREATE CACHED TABLE SyncJoin( " +
                  "joinId INTEGER GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY, "
                  +
                  "firstSyncTimestamp BIGINT NOT NULL, " +
                  "syncCount INT, " +
                  // Database identifier + node identifier
                  "hubName VARCHAR(256), " +
                  // Database identifier + node identifier
                  "spokeName VARCHAR(256), " +
                  "active " +
                  "BOOLEAN NOT NULL, " +

                  "deviceId VARCHAR(64), " +
                  // If true, this means that hubInsertOrder is tracked in
                  // HubData
                  "isHubInsertOrderTracked BOOLEAN NOT NULL, " +
                  // If true, this means that spokeInsertOrder is tracked in
                  // SyncState
                  "isSpokeInsertOrderTracked BOOLEAN NOT NULL, " +
                  "dbDownloadDate BIGINT, " +

                  "initialSync BOOLEAN DEFAULT TRUE NOT NULL, " +
                  // Ordinal of the InitialSyncMode enum
                  "initialSyncMode TINYINT DEFAULT " +
                  // Default: spokeIsDuplicate
                  InitialSyncMode.spokeIsDuplicate.ordinal() + " NOT NULL " +
                  ")";
            // initialSyncMode stores an enum ordinal, so reordering the InitialSyncMode constants
            // would change the meaning of rows already stored.
            stmt.execute(sql);

            sql = "CREATE CACHED TABLE SyncState( " +
                  // Not null, tells what join this goes with
                  "joinId INTEGER NOT NULL, " +

                  "nodeId VARCHAR(" + pkNodeLength + ") DEFAULT NULL, " +

                  "syncId BIGINT NOT NULL, " +

                  "spokeEtag VARCHAR(256) DEFAULT NULL, " +
                  "hubEtag VARCHAR(256) DEFAULT NULL, " +

                  // The most recent mod count received from the hub
                  "hubModCount BIGINT DEFAULT 0, " +

                  // The most recent mod count received from the spoke
                  "modcount BIGINT DEFAULT 0, " +

                  "modstamp BIGINT, " +

                  "spokeInsertOrder BIGINT, " +

                  "existsOnHub BOOLEAN NOT NULL, " +

                  "existsOnSpoke BOOLEAN NOT NULL " +
                  ")";
            // SyncState has no primary key; it is indexed below on (syncId, joinId), (joinId,
            // existsOnSpoke), (nodeId, joinId) and (joinId, existsOnHub).
            stmt.execute(sql);

            sql = "CREATE CACHED TABLE HubData( " +
                  "nodeId VARCHAR(" + pkNodeLength + ") NOT NULL, " +
                  "syncId BIGINT PRIMARY KEY NOT NULL, " +
                  "creationstamp BIGINT NOT NULL, " +
                  "insertOrder BIGINT, " +
                  "tableId INT NOT NULL)";
            // syncId is HubData's primary key, and the unique (nodeId, tableId) constraint added
            // below lets each node appear once per table.
            stmt.execute(sql);

            // The sequence starts at 1 here; the version 2 upgrade recreates it above the highest
            // existing syncId.
            stmt.executeUpdate(
                  "CREATE SEQUENCE syncId AS BIGINT START" + " WITH 1");

            // Logs all rows that were deleted on the HUB, together with
            // the joinId the row was deleted in.
            sql = "CREATE CACHED TABLE HubDeleteLog( " +
                  "nodeId VARCHAR(" + pkNodeLength + ") NOT NULL, " +
                  "syncId BIGINT NOT NULL, " +
                  "deletionStamp BIGINT NOT NULL, " +
                  "joinIdDeletedIn INTEGER NOT NULL, " +
                  "tableId INTEGER NOT NULL " +
                  ")";
            stmt.execute(sql);

            sql = "CREATE CACHED TABLE TableNames( " +
                  "tableId INTEGER GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY, " +
                  "tableName VARCHAR(256) NOT NULL " +
                  ")";
            stmt.execute(sql);

            stmt.execute("CREATE CACHED TABLE SyncJoinSettings( " +
                  "schemaVersion INT, " +

                  "KEEP_LOG_FILES INT, " +

                  "schemaCreationDate BIGINT " +
                  ")");

            // Each table gets its own space in the data file; HSQLDB refuses NEW SPACE until
            // file spaces are switched on
            stmt.execute("SET FILES SPACE TRUE");
            stmt.execute("SET TABLE SyncState NEW SPACE");
            stmt.execute("SET TABLE HubData NEW SPACE");
            stmt.execute("SET TABLE HubDeleteLog NEW SPACE");

            // Exactly one settings row is inserted, holding the current schema version and the
            // creation time in milliseconds; KEEP_LOG_FILES is left null.
            stmt.executeUpdate(
                  "INSERT INTO SyncJoinSettings(schemaVersion, " +
                        "schemaCreationDate)" +
                  " VALUES( " + CURRENT_SCHEMA_VERSION +
                        ", " + System.currentTimeMillis() + ")");

            stmt.execute(
                  "CREATE INDEX getSyncTimestamp ON " +
                        "SyncTimes(joinId, configId" +
                        ")");
            stmt.execute(
                  "CREATE INDEX getDeleteLogs_deletionStamp ON " +
                        "HubDeleteLog(deletionStamp)");
            stmt.execute(
                  "CREATE INDEX getDeleteLogs_syncId ON " +
                        "HubDeleteLog(syncId)");
            stmt.execute(
                  "CREATE INDEX getDeleteLogs_tableId ON " +
                        "HubDeleteLog(tableId,joinIdDeletedIn)");

            stmt.execute(
                  "CREATE INDEX syncStateForSyncId_hub on " +
                        "SyncState(syncId,joinId)");


            // Use this to obtain a list of the spoke IDs to delete when
            // purging a join
            stmt.execute("CREATE INDEX sizeSpokeQuery on SyncState(joinId," +
                  "existsOnSpoke)");

            stmt.execute(
                  "CREATE INDEX lookupSyncState" + " on SyncState" + "(nodeId,joinId)");


            stmt.execute("CREATE INDEX getHubIds on SyncState(joinId,existsOnHub)");

            stmt.execute("CREATE INDEX copyStateFromHub on HubData(creationstamp)");

            stmt.execute("ALTER TABLE HubData ADD CONSTRAINT" +
                  " syncStateForNodeId_hub UNIQUE( nodeId, tableId )");

            stmt.execute("CREATE INDEX getSyncJoin on " +
                  "SyncJoin(hubName, spokeName, active)");

            stmt.execute("CREATE INDEX getTableIdFor on " +
                  "TableNames(tableName)");

            connection.commit();
         } catch (SQLException e) {
            // A failure rolls back before the exception leaves; on success the commit runs both
            // inside and after the try.
            connection.rollback();
            throw e;
         }
         connection.commit();
      } catch (SQLException e) {
         throw new SyncStoreException(e);
      }

   }

   /**
    * Returns the epoch date until the schema version check has read the stored creation time.
    */
   @NotNull
   public Date getSchemaCreationDate() {
      return schemaCreationDate;
   }

   /**
    * Upgrades step by step from the stored version: each block runs only when the stored version
    * is below its number and then sets schemaVersion to that number, so a version 3 database runs
    * steps 4, 5 and 6 in order. The write lock and recheck happen only when an upgrade is due, and
    * all steps share one commit.
    */
   private void updateSchema(Connection connection)
         throws SyncStoreException, InterruptedException {
      try {
         int existingSchemaVersion = getExistingSchemaVersion(connection);
         if (existingSchemaVersion < CURRENT_SCHEMA_VERSION) {
            String lockDescription =
                  "HsqlJoinStore schema lock " + dataDir.getAbsolutePath();
            ThreadUtil.obtainLock(rwLock.writeLock(), lockDescription);
            // Check the version again in case another thread figured this out while we
            // were waiting
            existingSchemaVersion = getExistingSchemaVersion(connection);
            try (Statement stmt = connection.createStatement()) {
               if (existingSchemaVersion < 2) {
                  log.info("Upgrading HSQL schema to version 2");
                  // In this case, we need to set a new value for the syncId sequence before
                  // adding the NOT NULL constraint
                  long x = 1L;
                  // Trace: if the highest HubData syncId is 5000 the sequence restarts at 6000;
                  // with an empty HubData it restarts at 1.
                  ResultSet rs = stmt.executeQuery("SELECT TOP 1 syncId FROM HubData ORDER BY syncId DESC");
                  if (rs.next()) {
                     x = rs.getLong(1) + 1000L;
                  }
                  rs.close();

                  stmt.executeUpdate("DROP SEQUENCE syncId IF EXISTS");
                  stmt.executeUpdate("CREATE SEQUENCE syncId AS BIGINT START WITH " + x);

                  // A separate scrollable, updatable statement keeps this result set open while
                  // stmt runs the lookups and updates inside the loop; a new query on a JDBC
                  // statement closes that statement's current result set.
                  try (   Statement syncStateStmt = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE);
                        ResultSet syncStateRs = syncStateStmt.executeQuery("select t0.syncId, t1.insertOrder, t1.tableId, t0.joinId from syncstate t0 join hubdata t1 on t0.syncid=t1.syncid where t1.nodeId is null")) {
                     while (syncStateRs.next()) {
                        long hubInsertOrder = syncStateRs.getLong(2);
                        int tableId = syncStateRs.getInt(3);
                        // getLong returns 0 for SQL NULL, so a null insertOrder is matched as
                        // insertOrder 0, while negative values are skipped.
                        if (hubInsertOrder >= 0) {
                           // Look for a record in HubData with the same insertOrder and tableId
                           try (ResultSet hubDataRs = stmt.executeQuery("SELECT syncId FROM HubData WHERE nodeId IS NOT NULL AND tableId=" + tableId + " AND insertOrder=" + hubInsertOrder)) {
                              if (hubDataRs.next()) {
                                 // Update SyncState to say it's the same row
                                 long oldSyncId = syncStateRs.getLong(1);
                                 long replacementSyncId = hubDataRs.getLong(1);
                                 int oldJoinId = syncStateRs.getInt(4);
                                 // Only the SyncState row with this join and old syncId is
                                 // repointed to the HubData row of the same table and insertOrder
                                 // that has a nodeId.
                                 stmt.executeUpdate("UPDATE SyncState SET syncId=" + replacementSyncId + " WHERE syncId=" + oldSyncId + " AND joinId=" + oldJoinId);
                              }
                           }
                        }
                     }
                  }

                  // Now we can hopefully add the NOT NULL constraint
                  stmt.executeUpdate("DELETE FROM HubData WHERE nodeId IS NULL");
                  stmt.executeUpdate("ALTER TABLE HubData ALTER COLUMN nodeId SET NOT NULL");

                  stmt.executeUpdate(
                        "UPDATE SyncJoinSettings SET schemaVersion=2");
                  log.info("Finished HSQL schema update to version 2");
               }
               if (existingSchemaVersion < 3) {
                  log.info("Upgrading HSQL schema to version 3...");
                  // Steps 3 and 4 log and swallow an SQLException, so that step does not raise the
                  // stored version and the following steps still run.
                  try {
                     stmt.executeUpdate(
                           "ALTER TABLE SyncJoin ADD COLUMN " +
                                 "initialSync BOOLEAN DEFAULT TRUE" +
                                 " NOT NULL");
                     stmt.executeUpdate(
                           "UPDATE SyncJoin SET initialSync = " +
                                 "(syncCount = 0)");
                     stmt.executeUpdate(
                           "UPDATE SyncJoinSettings SET schemaVersion=3");
                     log.info("Finished HSQL schema update to version 3");
                  } catch (SQLException e) {
                     log.log(Level.WARNING, "Failed to update schema. This " +
                           "could happen if you updated to 2.507, then " +
                           "downgraded to 2.505, then upgraded again.", e);
                  }
               }
               if (existingSchemaVersion < 4) {
                  log.info("Upgrading HSQL schema to version 4...");
                  try {
                     // The default comes from the enum ordinal and is also written to every
                     // existing row, and initialSync is recomputed as true only where syncCount is
                     // 0.
                     int defaultInitialMode = InitialSyncMode.spokeIsDuplicate
                           .ordinal();
                     stmt.executeUpdate(
                           "ALTER TABLE SyncJoin ADD COLUMN " +
                                 "initialSyncMode TINYINT DEFAULT " +
                                 defaultInitialMode + " NOT NULL");
                     stmt.executeUpdate(
                           "UPDATE SyncJoin SET initialSyncMode = " +
                                 defaultInitialMode);
                     stmt.executeUpdate(
                           "UPDATE SyncJoin SET initialSync = " +
                                 "(syncCount = 0)");
                     stmt.executeUpdate(
                           "UPDATE SyncJoinSettings SET schemaVersion=4");
                     log.info("Finished HSQL schema update to version 4");
                  } catch (SQLException e) {
                     log.log(Level.WARNING, "Failed to update schema. This " +
                           "could happen if you updated to 2.507, then " +
                           "downgraded to 2.505, then upgraded again.", e);
                  }
               }
               if (existingSchemaVersion < 5) {
                  log.info("Upgrading HSQL schema to version 5...");
                  // Steps 2, 5 and 6 have no local catch, so a failure there reaches the rollback
                  // and is rethrown as a SyncStoreException.
                  stmt.executeUpdate(
                        "ALTER TABLE SyncTimes ADD lastHubSyncToken VARCHAR(255)");
                  stmt.executeUpdate(
                        "ALTER TABLE SyncTimes ADD lastSpokeSyncToken VARCHAR(255)");
                  stmt.executeUpdate(
                        "UPDATE SyncJoinSettings SET schemaVersion=5");
                  log.info("Finished HSQL schema update to version 5");
               }
               if (existingSchemaVersion < 6) {
                  log.info("Upgrading HSQL schema to version 6...");
                  stmt.executeUpdate(
                        "ALTER TABLE SyncState ALTER COLUMN modCount BIGINT");
                  stmt.executeUpdate(
                        "ALTER TABLE SyncState ADD COLUMN hubModCount BIGINT DEFAULT 0");
                  stmt.executeUpdate(
                        "UPDATE SyncJoinSettings SET schemaVersion=6");
                  log.info("Finished HSQL schema update to version 6");
               }
               connection.commit();
            } catch (SQLException e) {
               connection.rollback();
               throw e;
            } finally {
               // The write lock is released even on failure; it is taken only after the first
               // version check showed an upgrade is due.
               ThreadUtil.releaseLock(rwLock.writeLock(), lockDescription);
            }
         }
         // This commit runs whether or not an upgrade happened.
         connection.commit();
      } catch (SQLException e) {
         throw new SyncStoreException(e);
      }
   }

   /**
    * Returns 0 when SyncJoinSettings cannot be read, so a database without it is treated as
    * needing every upgrade. As a side effect it sets schemaCreationDate from the same row; a
    * failure on that second query only logs and leaves the previous date.
    */
   private int getExistingSchemaVersion(Connection connection) throws SQLException {
      int existingSchemaVersion = 0;
      // Query to see if the database exists. It wouldn't have been
      // created yet...
      // If the version check fails, we willl just assume it was
      // version 0
      Statement stmt = connection.createStatement();
      try {
         ResultSet schemaRs = stmt.executeQuery(
               "SELECT schemaVersion FROM SyncJoinSettings");
         schemaRs.next();
         existingSchemaVersion = schemaRs.getInt(1);
         log.info(
               "HSQL SyncJoin schema version is " + existingSchemaVersion);
         schemaRs.close();

         // Get the date the sync data was created, if possible
         try {
            schemaRs = stmt.executeQuery(
                  "SELECT schemaCreationDate FROM SyncJoinSettings");
            schemaRs.next();
            schemaCreationDate = new Date(schemaRs.getLong(1));
            log.info("Schema creation date: " + schemaCreationDate +
                  " for connection " + connection.getMetaData().getURL());
            schemaRs.close();
         } catch (SQLException e) {
            log.info(
                  "No Schema creation date column exists; sync data must" +
                        " have been created prior to version 3.1226");
         }
      } catch (SQLException e) {
         log.log(Level.WARNING, "Could not get HSQL schema " +
               "version; assuming " + existingSchemaVersion + "; " + e);
      }
      return existingSchemaVersion;
   }

   /**
    * Throws the stored construction failure, if any, without touching the database.
    */
   void validateWritability() throws SyncStoreException {
      if (connectionError != null) {
         throw connectionError;
      }
   }

   public synchronized Throwable getSyncJoinException() {
      return syncJoinException;
   }

   synchronized void setSyncJoinException(Throwable syncJoinException) {
      this.syncJoinException = syncJoinException;
   }

   /**
    * Returns the currently cached active joins. This is a live view of the cache, not a copy.
    */
   public Collection<HsqlSyncJoin> getAllActiveJoins() {
      // The synchronized block covers only obtaining the view; later reads through it are not
      // guarded by this lock.
      synchronized (activeJoins) {
         return activeJoins.values();
      }
   }

   /**
    * After calling this method, call {@link #save(boolean)}, or you might lose data
    *
    * @param hubNode
    * @param spokeNode
    * @return
    * @throws InitialSyncModeUnspecifiedException
    */
   @NotNull
   public HsqlSyncJoin getSyncJoinFor(final Node hubNode, final Node spokeNode, @NotNull final NodeConfiguration nodeConfiguration) throws InitialSyncModeUnspecifiedException {
      // Looks up a cached or stored active join first and creates a new one only when neither
      // exists; creation can throw InitialSyncModeUnspecifiedException.
      HsqlSyncJoin existing = getExistingSyncJoinFor(hubNode, spokeNode, nodeConfiguration);
      HsqlSyncJoin join = existing == null ? createSyncJoinFor(hubNode, spokeNode, nodeConfiguration) : existing;
      return join;
   }

   /**
    * Checks the in-memory cache first, then queries SyncJoin on the worker thread and caches any
    * row found; returns null when no active stored join exists. A cached join must hold the very
    * same Node objects passed in; a different instance with the same identifier throws
    * IllegalStateException.
    */
   @Nullable
   public HsqlSyncJoin getExistingSyncJoinFor(final Node hubNode, final Node spokeNode, @NotNull final NodeConfiguration nodeConfiguration) {
      final String hubName = identifierFor(hubNode);
      final String spokeName = identifierFor(spokeNode);
      // Example: hub identifier "db1_orders" and spoke "db2_orders" give the key
      // "db1_orders~db2_orders".
      final String lookupKey = hubName + '~' + spokeName;
      synchronized (activeJoins) {
         HsqlSyncJoin result = activeJoins.get(lookupKey);
         if (result != null) {
            if (hubNode != result.getHubNodeRef().getNode()) {
               throw new IllegalStateException("SyncJoin " + result +
                     " has a hub node " + result.getHubNodeRef()
                     .getNode() + " which does not match the requested" +
                     " hub node: " + hubName);
            }
            if (spokeNode != result.getSpokeNodeRef().getNode()) {
               throw new IllegalStateException("SyncJoin " + result +
                     " has a spoke node " + result.getSpokeNodeRef()
                     .getNode() + " which does not match the requested" +
                     " spoke node: " + spokeNode);
            }
            return result;
         }
      }

      // The node group, table lock and syncId map are resolved on the calling thread so the task
      // below only captures them.
      final NodeGroup nodeGroup = nodeConfiguration.getNodeGroupForNode(hubNode);
      final ReentrantLock tableLock = tableLockFor(nodeGroup);
      final Map<String, Long> syncIdMap = syncIdMapFor(nodeGroup);
      Callable<Optional<HsqlSyncJoin>> getExistingSyncJoin = new Callable<Optional<HsqlSyncJoin>>() {
         @Override
         public Optional<HsqlSyncJoin> call() throws SQLException, InterruptedException {
            log.finer("getExistingSyncJoinFor on thread " + Thread.currentThread().getName());
            // The statement was prepared during construction; its parameters are bound anew on
            // each call, which happens only on the worker thread.
            PreparedStatement getSyncJoin = createGetSyncJoinStatement(conn);
            getSyncJoin.setString(1, hubName);
            getSyncJoin.setString(2, spokeName);

            // Only continue if the result set is non-empty
            try (ResultSet rs = getSyncJoin.executeQuery()) {
               // Only the first matching row is used; the commit in finally ends the read
               // transaction whether or not a row was found.
               if (rs.next()) {
                  // The join is built on the worker thread from the current row and shares this
                  // store's connection, executor and worker thread plus the node group's table
                  // lock and syncId map.
                  return Optional.of(new HsqlSyncJoin(HsqlJoinStore.this, nodeConfiguration.getConfigurationId(), rs, nodeGroup, hubNode, spokeNode, dataDir, dbName, lookupKey, executorService, conn, tableLock, syncIdMap, hsqlWorkerThread));
               }
               return Optional.empty();
            } finally {
               conn.commit();
            }
         }
      };

      try {
         final Optional<HsqlSyncJoin> syncJoinOpt;
         try {
            // Exceptions from the task are narrowed with SQLException as the expected type, and an
            // SQLException is turned into a SyncStoreException below.
            syncJoinOpt = ThreadUtil.getUninterruptible(executorService.submit(getExistingSyncJoin));
         } catch (Exception e) {
            throw ExceptionCoreUtils.rethrowTypeSafeException(e, false, true, SQLException.class);
         }
         // A found join is cached before it is returned; an empty result returns null.
         return syncJoinOpt.isPresent() ? cacheSyncJoin(lookupKey, syncJoinOpt.get()) : null;
      } catch (SQLException e) {
         throw new SyncStoreException("Could not get sync join for hub node " + hubNode, e);
      }
   }

   /**
    * Decides the initial sync mode and builds a new join on the worker thread, then caches it
    * under the lookup key. With no configured mode, a non-empty spoke throws
    * InitialSyncModeUnspecifiedException listing both nodes, passing the spoke's last sync success
    * only when its database stores metadata; an empty spoke falls back to combineAllRecords.
    */
   @NotNull
   private HsqlSyncJoin createSyncJoinFor(final Node hubNode, final Node spokeNode, @NotNull final NodeConfiguration nodeConfiguration) throws InitialSyncModeUnspecifiedException {
      final String hubName = identifierFor(hubNode);
      final String spokeName = identifierFor(spokeNode);
      final String lookupKey = hubName + '~' + spokeName;
      final NodeGroup nodeGroup = nodeConfiguration.getNodeGroupForNode(hubNode);
      final ReentrantLock tableLock = tableLockFor(nodeGroup);
      final Map<String, Long> syncIdMap = syncIdMapFor(nodeGroup);
      // Evaluated on the calling thread before the task is submitted.
      final boolean nodeEmpty = spokeNode.isEmpty();

      try {
         HsqlSyncJoin result;
         try {
            result = ThreadUtil.getUninterruptible(executorService.submit(new Callable<HsqlSyncJoin>() {
               @Override
               public HsqlSyncJoin call() throws InitialSyncModeUnspecifiedException {
                  // Without an initial sync mode, only an empty spoke can be joined;
                  // otherwise the caller has to choose one
                  InitialSyncMode initialSyncMode = nodeConfiguration.getInitialSyncMode();
                  if (initialSyncMode == null) {
                     if (!nodeEmpty) {
                        log.info("No initialSyncMode was provided and no existing SyncJoin could be found for lookup key " + lookupKey + ", hubNode: " + hubName + ", spokeName: " + spokeName);
                        throw new InitialSyncModeUnspecifiedException(null, Arrays.asList(hubNode.toString(), spokeNode.toString()),
                              spokeNode.getDatabase().isMetadataStored() ? spokeNode.getDatabase().getLastSyncSuccess() : null, hubNode.isUUID());
                     }
                     log.info("Spoke node '" + spokeNode.getName() + "' is empty; using combineAllRecords for initial sync mode");
                     initialSyncMode = InitialSyncMode.combineAllRecords;
                  }
                  String message = "No HsqlSyncJoin exists with nodeName " + lookupKey + "; creating a new one";
                  log.info(message);

                  return createSyncJoin(nodeGroup, tableLock, syncIdMap, initialSyncMode, hubNode, spokeNode, nodeConfiguration, lookupKey);
               }
            }));
         } catch (Exception e) {
            throw ExceptionCoreUtils.rethrowTypeSafeException(e, false, true, SQLException.class, InitialSyncModeUnspecifiedException.class);
         }
         return cacheSyncJoin(lookupKey, result);
      } catch (SQLException e) {
         throw new SyncStoreException("Could not create sync join for hub node " + hubNode, e);
      }
   }

   /**
    * put replaces any join already cached under the same key, and the given join is returned
    * either way.
    */
   @NotNull
   private HsqlSyncJoin cacheSyncJoin(String lookupKey, @NotNull HsqlSyncJoin syncJoin) {
      synchronized (activeJoins) {
         activeJoins.put(lookupKey, syncJoin);
      }
      return syncJoin;
   }

   /**
    * Key for the per-table lock and syncId map: absolute dataDir path, "~" and the node group's
    * table id, for example "/data/sync~7".
    */
   private String tableDataIdFor(NodeGroup nodeGroup) {
      return dataDir.getAbsolutePath() + '~' + nodeGroup.getTableId();
   }

   /**
    * Non-fair lock created once per key and shared by all joins of that key within this store.
    */
   private ReentrantLock tableLockFor(NodeGroup nodeGroup) {
      return tableDataToLock.computeIfAbsent(tableDataIdFor(nodeGroup), s -> new ReentrantLock(false));
   }

   /**
    * Insertion-ordered map that drops its oldest entry once a put takes it past 100,000, so adding
    * the 100,001st distinct key evicts the first one inserted; updating an existing key does not
    * move it.
    */
   private Map<String, Long> syncIdMapFor(NodeGroup nodeGroup) {
      return tableDataToSyncIdMap.computeIfAbsent(tableDataIdFor(nodeGroup), s -> new LinkedHashMap<String, Long>() {
         @Override
         protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
            boolean result = size() > 100000;
            if (result) {
               log.finest("Evicting oldest item from newHubSyncIds " +
                     "because we've exceeded 100,000 items");
            }
            return result;
         }
      });
   }

   /**
    * Called from createSyncJoinFor's task on the worker thread; the new join shares this store's
    * executor, connection and worker thread plus the node group's table lock and syncId map.
    */
   @NotNull
   protected HsqlSyncJoin createSyncJoin(NodeGroup nodeGroup, ReentrantLock tableLock, Map<String, Long> syncIdMap, InitialSyncMode initialSyncMode, Node hubNode, Node spokeNode, @NotNull NodeConfiguration nodeConfiguration, String lookupKey) {
      return new HsqlSyncJoin(this, nodeGroup, hubNode, spokeNode, dataDir, dbName, null,
            nodeConfiguration.getConfigurationId(),
            System.currentTimeMillis(), 0, null, true, true, true,
            initialSyncMode, lookupKey, executorService, conn, tableLock,
            syncIdMap, hsqlWorkerThread);
   }

   /**
    * Creates the schema if it does not exist yet, upgrades it if needed, and prepares the statement that looks up
    * an active SyncJoin by hub and spoke name.
    *
    * @param connection
    * @return
    * @throws SyncStoreException
    */
   private synchronized PreparedStatement createGetSyncJoinStatement(Connection connection) throws SyncStoreException, InterruptedException {
      // Runs its setup once per instance: a probe query on SyncJoin tells whether the tables
      // exist, error code -5501 leads to createSchema and any other SQLException propagates;
      // updateSchema then brings the schema current and the lookup statement is prepared and
      // registered for closing. Later calls return the cached statement. Trace on an empty
      // directory: the probe fails, createSchema writes the current version, and updateSchema
      // finds nothing to upgrade.
      if (_getSyncJoin == null) {
         try {
            try (Statement stmt = connection.createStatement()) {
               try (ResultSet syncRs = stmt.executeQuery("SELECT joinId FROM SyncJoin")) {

               }
            } catch (SQLException e) {
               // If the error code is Object not found it means that the DB
               // exists but the tables don't
               if (e.getErrorCode() == -5501) {
                  createSchema(connection);
               } else {
                  throw e;
               }
            }
            // It's okay to call this method now
            updateSchema(connection);

            cleanupList.add(
                  _getSyncJoin = connection.prepareStatement(
                        "SELECT joinId, firstSyncTimestamp, syncCount, " +
                              "deviceId, isHubInsertOrderTracked, " +
                              "isSpokeInsertOrderTracked, initialSync, initialSyncMode FROM " +
                              "SyncJoin WHERE hubName=? AND spokeName=? AND " +
                              "active IS TRUE"));
         } catch (SQLException e) {
            throw new SyncStoreException(e);
         }
      }
      return _getSyncJoin;
   }

   /**
    * Concatenates the database identifier, "_" and the node identifier; this is the value bound as
    * hubName or spokeName in the lookup and joined with "~" for the cache key.
    */
   static String identifierFor(final Node node) {
      return node.getDatabase().getDatabaseIdentifier() + "_" +
            node.getNodeIdentifier();
   }

   /**
    * Runs on the worker thread, inline if already there: each cached join is saved, and with
    * clearActiveJoins also closed and the cache emptied, all under the cache monitor; a final
    * commit persists the saves.
    */
   public void save(final boolean clearActiveJoins) throws SyncStoreException {
      runSqlTask(new Callable<Object>() {
         @Override
         public Void call() throws SQLException {
            log.info("Saving HsqlJoinStore " + this + " on thread " + Thread
                  .currentThread().getName());
            synchronized (activeJoins) {
               for (HsqlSyncJoin syncJoin : activeJoins.values()) {
                  syncJoin.save();
                  // If a join's save or close throws, later joins are skipped, the cache is not
                  // cleared and no commit runs; the exception reaches runSqlTask.
                  if (clearActiveJoins) {
                     syncJoin.close();
                  }
               }
               if (clearActiveJoins) {
                  activeJoins.clear();
               }
            }
            conn.commit();
            return null;
         }
      });
   }

   /**
    * Static, so the once-a-day checkpoint decision is shared by every store in the JVM.
    */
   private static final Object checkPointLock = new Object();
   /**
    * The initial -1 makes the first close in the JVM perform a checkpoint.
    */
   private static long nextCheckpoint = -1;

   /**
    * Closes the prepared statements and the connection on the worker thread, then shuts down the worker thread.
    */
   @Override
   public void close() {
      // Statements are closed before the connection, and closeConnection only queues the
      // connection close on this same executor, so it runs after this task returns.
      try {
         runSqlTask(new Callable<Void>() {
            @Override
            @SuppressWarnings("unchecked")
            public Void call() throws Exception {
               log.info("Closing HsqlJoinStore " + this + " on thread " + Thread.currentThread().getName());
               try {
                  for (PreparedStatement statement : cleanupList) {
                     statement.close();
                  }
                  for (PreparedStatement statement : preparedStatementCache.values()) {
                     statement.close();
                  }
                  preparedStatementCache.clear();
                  ShutdownMode shutdownMode;
                  // Decide if we need to perform a CHECKPOINT, which will normalize the database;
                  // only perform them about once per day
                  synchronized (checkPointLock) {
                     // Because HOUR is the 12-hour field, the AM/PM half is kept: a close at 15:20
                     // schedules the next checkpoint for 12:00 the next day and one at 09:20 for
                     // 00:00 the next day; milliseconds are not reset.
                     if (System.currentTimeMillis() > nextCheckpoint) {
                        shutdownMode = ShutdownMode.checkpoint;
                        GregorianCalendar cal = new GregorianCalendar();
                        cal.add(GregorianCalendar.DAY_OF_MONTH, 1);
                        cal.set(GregorianCalendar.HOUR, 0);
                        cal.set(GregorianCalendar.MINUTE, 0);
                        cal.set(GregorianCalendar.SECOND, 0);
                        nextCheckpoint = cal.getTimeInMillis();
                     } else {
                        shutdownMode = ShutdownMode.noCheckpoint;
                     }
                  }

                  closeConnection(conn, shutdownMode, "(1) Close HsqlJoinStore", executorService);
                  return null;
               } catch (
               SQLException e) {
                  // An SQLException from closing statements is rethrown as an IOException for
                  // runSqlTask to handle.
                  throw new IOException(e.toString(), e);
               }
            }
         });
      } finally {
         // shutdown rejects new submissions but still runs the queued close task; the wait is
         // limited to 60 seconds, after which later submissions to this executor are rejected.
         executorService.shutdown();
         try {
            executorService.awaitTermination(60, TimeUnit.SECONDS);
         } catch (InterruptedException e) {
            log.log(Level.WARNING, "Interrupted while waiting for executor service to shut down", e);
         }
      }
   }

   /**
    * Returns the id of a table name from TableNames, inserting the name and returning its
    * generated key the first time it is seen. Running on the single worker thread keeps two
    * lookups of the same new name from both inserting, as long as every insert goes through here.
    * The commit runs on both paths.
    */
   int getTableIdFor(final String hubTableName) throws SyncStoreException {
      Callable<Integer> task = new Callable<Integer>() {
         @Override
         public Integer call() throws SQLException {
            log.finer("getTableIdFor on thread " + Thread.currentThread().getName());
            try {
               Integer result = jdbc.executeQuerySingleIntNullable(
                     "SELECT tableId, tableName FROM TableNames WHERE tableName=?", hubTableName);
               if (result != null) {
                  return result;
               } else {
                  return jdbc.executeUpdateWithGeneratedKeys(currentRow -> {
                     return currentRow.getInt(1);
                  }, "INSERT INTO TableNames(tableName) VALUES(?)", hubTableName);
               }
            } finally {
               conn.commit();
            }
         }
      };
      return runSqlTask(task);
   }

   /**
    * Destroys the pooled data sources; call this method once the application is shutting down
    */
   public static void shutdown() {
      // Each pool in dataSources is destroyed and the map emptied; an SQLException stops the loop,
      // is logged, and leaves the map uncleared.
      try {
         for (JDBCPool dataSource : dataSources.values()) {
            DataSources.destroy(dataSource);
         }
         dataSources.clear();
      } catch (SQLException e) {
         log.log(Level.WARNING, "Could not deregister HSQLDB driver", e);
      }
   }

   /**
    * Drops cached joins without saving or closing them, unlike save(true).
    */
   void resetCache() {
      synchronized (activeJoins) {
         activeJoins.clear();
      }
   }

   /**
    * Checks two invariants on the worker thread: no SyncState row present on the spoke lacks a
    * nodeId, and no (nodeId, tableId) pair occurs more than once in HubData. A breach throws
    * AssertionError with a table dump; otherwise the method returns true, which lets it sit inside
    * an assert statement.
    */
   boolean assertSyncDataIsCorrect() {
      Callable<Void> call = new Callable<Void>() {
         @Override
         public Void call() throws Exception {
            log.finer("assertSyncDataIsCorrect on thread " + Thread.currentThread().getName());

            Statement statement = conn.createStatement();
            ResultSet rs = statement.executeQuery(
                  "SELECT * FROM SyncState WHERE nodeId IS NULL AND " +
                        "existsOnSpoke IS TRUE");
            if (rs.next()) {
               String dump = dumpAllSyncData(conn);
               throw new AssertionError("Found null nodeIds in SyncState\n" +
                     dump);
            }
            rs.close();

            rs = statement.executeQuery(
                  "SELECT nodeId, tableId, COUNT(*) FROM HubData WHERE " +
                        "nodeId IS NOT NULL GROUP BY nodeId, tableId HAVING " +
                        "COUNT(*) > 1");
            if (rs.next()) {
               String firstDuplicate = rs.getString(1);
               int firstTableId = rs.getInt(2);
               int firstDuplicateCount = rs.getInt(3);
               // dupeCount counts duplicated pairs, not rows: groups (a, 1) three times and (b, 1)
               // twice give dupeCount 2 and a first count of 3 for "a".
               int dupeCount = 1;
               while (rs.next()) {
                  dupeCount++;
               }
               String dump = dumpAllSyncData(conn);
               String msg = "There are " + dupeCount +
                     " duplicate records in HubData for tableId " +
                     firstTableId + ". First duplicate '" + firstDuplicate +
                     "' had " + firstDuplicateCount + " occurrences";
               log.severe(msg + ". Sync data dump:\n\n" + dump);
               throw new AssertionError(msg);
            }
            conn.commit();
            rs.close();
            statement.close();
            return null;
         }
      };
      runSqlTask(call);
      return true;
   }

   /**
    * Runs on the calling thread with this store's connection and prints only when print is true.
    */
   void dumpAllSyncData(boolean print) {
      String result = dumpAllSyncData(conn);
      if (print) {
         //noinspection UseOfSystemOutOrSystemErr
         System.out.println(result);
      }
   }

   /**
    * Each table is read by dumpQuery, which commits after every query; any failure surfaces as a
    * RuntimeException.
    */
   public static String dumpAllSyncData(Connection connection) {
      log.finer("dumpAllSyncData on thread " + Thread.currentThread().getName());
      return "TablesNames:\n" + dumpQuery(connection, "SELECT * FROM TABLENAMES") +
            "\n\nSyncJoin table:\n" + dumpQuery(connection, "SELECT * FROM SYNCJOIN") +
            "\n\nHubData table:\n" + dumpQuery(connection, "SELECT * FROM HUBDATA") +
            "\n\nSyncState table:\n" + dumpQuery(connection, "SELECT * FROM SYNCSTATE") +
            "\n\nDeleteLog table:\n" + dumpQuery(connection, "SELECT * FROM HUBDELETELOG");
   }

   /**
    * Executes any SQL; only statements that produce a result set add text, formatted by
    * JDBCUtils.dumpResultSet. Success commits, and a failure rolls back and is rethrown wrapped in
    * a RuntimeException.
    */
   public static String dumpQuery(Connection conn, String sqlQuery) {
      StringBuilder sb = new StringBuilder();
      try {
         Statement stmt = conn.createStatement();
         try {
            boolean hasResultSet = stmt.execute(sqlQuery);
            if (hasResultSet) {
               ResultSet rs = stmt.getResultSet();
               JDBCUtils.dumpResultSet(rs, sb, false);
               rs.close();
            }
            stmt.close();
            conn.commit();
         } catch (SQLException e) {
            conn.rollback();
            throw e;
         }
      } catch (SQLException e) {
         throw new RuntimeException(e);
      }
      return sb.toString();
   }

   /**
    * Builds a fresh store with its own executor and connection on the same directory, name and
    * nodeId length; this instance is left open.
    */
   HsqlJoinStore reopen() throws SyncStoreException {
      log.info("Re-opening HsqlJoinStore by creating a new instance");
      return new HsqlJoinStore(dataDir, dbName, pkNodeLength);
   }

   int getPkNodeLength() {
      return pkNodeLength;
   }

   /**
    * Calls the task inline on the worker thread, since waiting there on a task submitted to the
    * same single-thread executor would never finish; from any other thread it submits and waits.
    * Failures pass through rethrowTypeSafeException with SQLException as the expected type, and an
    * SQLException ends up wrapped in a SyncStoreException.
    */
   private <T> T runSqlTask(Callable<T> task) throws SyncStoreException {
      try {
         if (isWorkerThread()) {
            return task.call();
         } else {
            return ThreadUtil.getUninterruptible(executorService.submit(task));
         }
      } catch (Exception e) {
         try {
            throw ExceptionCoreUtils.rethrowTypeSafeException(e, true, true, SQLException.class);
         } catch (SQLException ex) {
            throw new SyncStoreException(e);
         }
      }
   }

   /**
    * Identity comparison with the thread captured in the constructor.
    */
   private boolean isWorkerThread() {
      return Thread.currentThread() == hsqlWorkerThread;
   }

   /**
    * Callers outside the worker thread should reach it through runOnWorkerThread or
    * callOnWorkerThread.
    */
   public Connection getConnection() {
      return conn;
   }
}
