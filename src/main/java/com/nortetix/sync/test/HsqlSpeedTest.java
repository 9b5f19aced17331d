/*
 * Command-line benchmark and maintenance tool for an HSQLDB sync store. main picks a command from
 * the first argument, stores any tuning values in static fields, opens one shared connection
 * through openConnection and always closes it in a finally block. The insert and copy commands
 * time JDBC batch inserts into SyncState and log insertions per second. They switch file logging
 * off while they run and turn it back on with a CHECKPOINT at the end. They read the static tuning
 * fields, so main must set those fields before calling them.
 */
package com.nortetix.sync.test;

import com.nortetix.io.IOUtils;
import com.nortetix.shared.DebugTimer;
import com.nortetix.sync.HsqlJoinStore;
import com.nortetix.sync.SyncStoreException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;
import java.util.logging.Logger;

public class HsqlSpeedTest {

	private static final Logger log = Logger.getLogger(HsqlSpeedTest.class.getName());
	
	/**
	 * Sets the VARCHAR length of SyncState.nodeId in createSchema. The random UUID strings written
	 * by blankTest fit well within this limit.
	 */
	private static final int pkNodeLength = 256; 
	/**
	 * The one connection shared by every helper method. It is set by main before any helper runs,
	 * and each command closes it when done.
	 */
	private static Connection connection;
	/**
	 * A value of 0 means "leave the NIO size alone". Commands that never set it, such as
	 * duplicateExistingData, keep the default 0 and skip the SET FILES NIO SIZE step.
	 */
	private static int nioThresholdSize;
	/**
	 * Boxed fields are left null by commands that don't parse them. blankTest and copyStateFrom
	 * unbox them, so those methods may only run after main has set these fields.
	 */
	private static Integer maxBatchSize;
	private static Integer recordsToInsert;
	private static Boolean useTransactions;
	
	/**
	 * Every branch checks its exact argument count before reading any argument. exitWithError ends
	 * the JVM, so the argument reads after a failed check never run.
	 */
	public static void main(String[] args) throws IOException, SQLException {
		if (args.length == 0) {
			exitWithError();
		}
		else if ("showSyncJoins".equals(args[0])) {
			if (args.length != 3) {
				exitWithError();
			}
			int n = 0;
			File dbFolder = new File(args[++n]); 
			String dbName = args[++n]; 
			
			if (!dbFolder.exists()) {
				throw new FileNotFoundException(dbFolder + " does not exist");
			}
			connection = openConnection(dbFolder, dbName);
			try {
				showSyncJoins();
			}
			finally {
				HsqlJoinStore.closeConnection(connection, HsqlJoinStore.ShutdownMode.noCheckpoint, null, null);
			}
		}
		else if ("insertExistingTest".equals(args[0])) {
			// Eight arguments: the command, then folder, database name, join id, record count,
			// transactions flag, batch size and NIO size.
			if (args.length != 8) {
				exitWithError();
			}
			int n = 0;
			File dbFolder = new File(args[++n]); 
			String dbName = args[++n]; 
			int destJoinId = Integer.valueOf(args[++n]);
			recordsToInsert = Integer.valueOf(args[++n]);
			useTransactions = Boolean.valueOf(args[++n]);
			maxBatchSize = Integer.valueOf(args[++n]);
			nioThresholdSize = Integer.valueOf(args[++n]);
			
			if (!dbFolder.exists()) {
				throw new FileNotFoundException(dbFolder + " does not exist");
			}
			connection = openConnection(dbFolder, dbName);
			try {
				blankTest(destJoinId);
			}
			finally {
				HsqlJoinStore.closeConnection(connection, HsqlJoinStore.ShutdownMode.noCheckpoint, null, null);
			}
		}
		else if ("blankTest".equals(args[0])) {
			if (args.length != 5) {
				exitWithError();
			}
			int n = 0;
			recordsToInsert = Integer.valueOf(args[++n]);
			useTransactions = Boolean.valueOf(args[++n]);
			maxBatchSize = Integer.valueOf(args[++n]);
			nioThresholdSize = Integer.valueOf(args[++n]);
			
			// The self-contained test builds a fresh database under the system temp directory. It
			// wipes any earlier run first, so createSchema never meets tables that already exist.
			File hsqlDir = new File(System.getProperty("java.io.tmpdir"), "HsqlSpeedTest");
			log.info("Database being written to " + hsqlDir);
			
			if (hsqlDir.exists()) {
				log.info("Deleting directory from previous test");
				IOUtils.deleteRecursive(hsqlDir);
			}
			IOUtils.ensureDirectoryIsReady(hsqlDir);
			
			connection = openConnection(hsqlDir, "speedtest");
			try {
				createSchema(connection);
				Statement statement = connection.createStatement();
				// SyncState.joinId has a foreign key to HsqlSyncJoin, so join rows 1 and 2 must
				// exist before any SyncState row can use them.
				statement.executeUpdate("INSERT INTO HsqlSyncJoin(joinId, firstSyncTimestamp, lastSyncTimestamp, lastRecordCount, active) VALUES(1, 0, 0, 0, true)");
				statement.executeUpdate("INSERT INTO HsqlSyncJoin(joinId, firstSyncTimestamp, lastSyncTimestamp, lastRecordCount, active) VALUES(2, 0, 0, 0, true)");
				log.info("=== INSERTING NEW RECORDS ===");
				blankTest(1);
				log.info("=== DUPLICATING RECORDS ===");
				// Copies the rows just generated for join 1 into join 2. This times the
				// read-then-batch-insert path against the fresh inserts.
				copyStateFrom(1, 2);
			}
			finally {
				HsqlJoinStore.closeConnection(connection, HsqlJoinStore.ShutdownMode.noCheckpoint, null, null);
			}
		}
		else if ("duplicateExistingData".equals(args[0])) {
			if (args.length != 5) {
				exitWithError();
			}
			int n = 0;
			File dbFolder = new File(args[++n]); 
			String dbName = args[++n]; 
			int sourceJoinId = Integer.valueOf(args[++n]);
			int newJoinId = Integer.valueOf(args[++n]);
			if (!dbFolder.exists()) {
				throw new FileNotFoundException(dbFolder + " does not exist");
			}
			connection = openConnection(dbFolder, dbName);
			try {
				insertFromSelect(sourceJoinId, newJoinId);
			}
			finally {
				HsqlJoinStore.closeConnection(connection, HsqlJoinStore.ShutdownMode.noCheckpoint, null, null);
			}
		}
		else if ("createSyncJoin".equals(args[0])) {
			if (args.length != 5) {
				exitWithError();
			}
			int n = 0;
			File dbFolder = new File(args[++n]); 
			String dbName = args[++n]; 
			int joinId = Integer.valueOf(args[++n]);
			String name = args[++n];
			if (!dbFolder.exists()) {
				throw new FileNotFoundException(dbFolder + " does not exist");
			}
			connection = openConnection(dbFolder, dbName);
			try {
				createSyncJoin(joinId, name);
				// openConnection turns the log file off, so this CHECKPOINT writes the new join
				// row to the database files before the connection is closed in noCheckpoint mode.
				connection.createStatement().execute("CHECKPOINT");
			}
			finally {
				HsqlJoinStore.closeConnection(connection, HsqlJoinStore.ShutdownMode.noCheckpoint, null, null);
			}
		}
		else if ("rawSql".equals(args[0])) {
			if (args.length != 4) {
				exitWithError();
			}
			int n = 0;
			File dbFolder = new File(args[++n]); 
			String dbName = args[++n]; 
			String sql = args[++n];
			if (!dbFolder.exists()) {
				throw new FileNotFoundException(dbFolder + " does not exist");
			}
			connection = openConnection(dbFolder, dbName);
			try {
				DebugTimer dt = new DebugTimer("Starting sql command: " + sql);
				System.out.println(HsqlJoinStore.dumpQuery(connection, sql));
				dt.stop();
			}
			finally {
				HsqlJoinStore.closeConnection(connection, HsqlJoinStore.ShutdownMode.noCheckpoint, null, null);
			}
		}
		else {
			exitWithError();
		}
	}
	
	private static Connection openConnection(File dbFolder, String dbName) 
			throws SyncStoreException, SQLException 
	{
		// Tunes the opened connection for bulk writes. The log file is turned off, the row cache
		// is raised to 100000 rows, and its size is set to 50000. A CHECKPOINT then applies these
		// settings, starting from a clean state.
		Connection result = HsqlJoinStore.openConnection(dbFolder, dbName, null);
		Statement stmt = result.createStatement();
		// Do not log to the SQL file
		stmt.execute("SET FILES LOG FALSE");
		stmt.execute("SET FILES CACHE ROWS 100000");
		stmt.execute("SET FILES CACHE SIZE 50000");
		stmt.execute("CHECKPOINT");
		return result;
		
	}

	/**
	 * Prints two tables to standard output: every join with its stored record count, and the
	 * actual number of SyncState rows for each joinId. The two can then be compared side by side.
	 */
	private static void showSyncJoins() 
			throws SQLException 
	{
		DebugTimer dt;
		
		dt = new DebugTimer("Select from HsqlSyncJoin");
		System.out.println(HsqlJoinStore.dumpQuery(connection, "SELECT joinId, lastRecordCount, name, deviceId FROM HsqlSyncJoin"));
		dt.markTime("Select from SyncState");
		System.out.println(HsqlJoinStore.dumpQuery(connection, "SELECT joinId, count(*) AS RecordCount FROM SyncState GROUP BY joinId"));
		dt.stop();
	}
	/**
	 * Prints the usage text for all six commands and exits with status 1. Callers never return
	 * from it.
	 */
	private static void exitWithError() {
		System.err.println(
				"Usage:\n" +
				"showSyncJoins <pathToExistingFolder> <dbName>\n" +
				"blankTest <recordsToInsert> <transactionsTrueOrFalse> <batchSize> <memorySize>\n" +
				"insertExistingTest <pathToExistingFolder> <dbName> <newJoinId> <recordsToInsert> <transactionsTrueOrFalse> <batchSize> <memorySize>\n" +
				"duplicateExistingData <pathToExistingFolder> <dbName> <sourceJoinId> <newJoinId>\n" +
				"createSyncJoin <pathToExistingFolder> <dbName> <joinId> <joinName>\n" +
				"rawSql <pathToExistingFolder> <dbName> <sqlCommand>");
		System.exit(1);
	}
	/**
	 * Creates the four tables, the indexes and the single Settings row, with operationSequence
	 * starting at 0. It expects an empty database, because CREATE TABLE fails if a table already
	 * exists.
	 */
	private static void createSchema(Connection conn) throws SQLException {
		log.info("HsqlSyncJoin tables do not exist; creating.");
		Statement stmt = conn.createStatement();
		stmt.execute(
				"CREATE CACHED TABLE HsqlSyncJoin( " +
				"joinId INTEGER GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY, " +
				"firstSyncTimestamp BIGINT NOT NULL, " +
				"lastSyncTimestamp BIGINT NOT NULL, " +
				"syncCount INT, " +
				"lastRecordCount BIGINT NOT NULL, " +
				"name VARCHAR(256), " +
				"active BOOLEAN NOT NULL, " +
				"deviceId VARCHAR(64) " +
				")");
		stmt.execute(
				"CREATE CACHED TABLE Settings( " +
				"operationSequence BIGINT NOT NULL " +
				")");
		stmt.execute("CREATE CACHED TABLE SyncState( nodeId VARCHAR(" + pkNodeLength + ") NOT NULL, syncId BIGINT NOT NULL, modcount INTEGER, etag VARCHAR(256) NOT NULL, modstamp BIGINT NOT NULL, deleted BOOLEAN NOT NULL, joinId INTEGER NOT NULL, FOREIGN KEY(joinId) REFERENCES HsqlSyncJoin(joinId) )");
		stmt.execute("CREATE CACHED TABLE HubData( syncId BIGINT GENERATED BY DEFAULT AS IDENTITY PRIMARY KEY, modcount INTEGER NOT NULL)");
		stmt.execute("CREATE INDEX name_active ON HsqlSyncJoin(name, active)");
		// Each SyncState index puts joinId last, after the column being filtered on: deleted,
		// nodeId, syncId, or modstamp with deleted.
		stmt.execute("CREATE INDEX joinId_deleted on SyncState(deleted, joinId)");
		stmt.execute("CREATE INDEX joinId_nodeId on SyncState(nodeId, joinId)");
		stmt.execute("CREATE INDEX joinId_syncId on SyncState(syncId, joinId)");
		stmt.execute("CREATE INDEX joinId_deleted_modstamp on SyncState(modstamp, deleted, joinId)");
		stmt.execute("INSERT INTO Settings( operationSequence ) VALUES(0)");
	}

	/**
	 * Builds the join id into the SQL text, while the name is bound as a parameter. Other columns
	 * start at 0 and active is true. It prints the number of affected rows to standard error.
	 */
	public static void createSyncJoin(int thisJoinId, String name) throws SQLException {
		String sql = "INSERT INTO HsqlSyncJoin(joinId, firstSynctimestamp, lastSynctimestamp, lastRecordCount, name, active) VALUES(" +
				+ thisJoinId + ", 0, 0, 0, ?, true )";
		PreparedStatement stmt = connection.prepareStatement(sql);
		stmt.setString(1, name);
		int i = stmt.executeUpdate();
		System.err.println("Created " + i + " new rows / " + sql);
		stmt.close();
	}

	/**
	 * Inserts recordsToInsert synthetic SyncState rows for the given join, in batches of at most
	 * maxBatchSize. It logs the rate for each batch and overall. Any existing rows for the join
	 * are deleted first, so repeated runs start from zero rows.
	 */
	public static void blankTest(int thisJoinId) 
			throws IOException, SQLException 
	{
		Statement stmt = connection.createStatement();
		DebugTimer dt  = new DebugTimer("Preparing to create sample data; executing CHECKPOINT and deleting existing records (should not be any)");
		try {
			if (nioThresholdSize != 0) {
				stmt.execute("SET FILES NIO SIZE " + nioThresholdSize);
			}			
			stmt.execute("CHECKPOINT");
			dt.markTime("About to delete all records with joinId " + thisJoinId);
			int deletedCount = stmt.executeUpdate("DELETE FROM SyncState WHERE joinId=" + thisJoinId);
			if (deletedCount > 0) {
				log.info("Deleted " + deletedCount + " during copyStateFrom");
			}
			dt.markTime("Creating insert statement");
			PreparedStatement insert = connection.prepareStatement("INSERT INTO SyncState(nodeId, syncId, modcount, etag, modstamp, deleted, joinId) VALUES(?,?,?,?,?,?," + thisJoinId + ")");
			dt.markTime("Preparing batch");
			int insertCount = 0;
			
			long overallStartTime = System.currentTimeMillis();
			boolean stillProcessing;
			do {
				// With transactions on, autocommit is switched off and each batch is committed on
				// its own. With them off, commits follow the connection's autocommit setting.
				if (useTransactions) {
					connection.setAutoCommit(false);
				}
				dt.markTime("Executing next batch of insertions...");
				int batchSize = 0;
				// stillProcessing is assigned before the loop body runs, so a break on a full
				// batch leaves it true and the outer loop runs again. Example: 2500 records with
				// batch size 1000 give batches of 1000, 1000 and 500, and the last one ends with
				// stillProcessing false. With 2000 records, the third pass finds nothing left, so
				// the batch is empty. If maxBatchSize is 0 or less, the break never fires and
				// everything goes in one batch.
				while (stillProcessing = (insertCount < recordsToInsert)) {
					// Each row has a random nodeId and the current time as modstamp. syncId is
					// always 42, modcount 0, etag "0" and deleted false.
					insert.setString(1, UUID.randomUUID().toString());
					insert.setLong(2, 42);
					insert.setInt(3, 0);
					insert.setString(4, "0");
					insert.setLong(5, System.currentTimeMillis());
					insert.setBoolean(6, false);
					insert.addBatch();
					insertCount++;
					
					batchSize++;
					if (batchSize == maxBatchSize) {
						break;
					}
				}
				long startTime = System.currentTimeMillis();
				// Skips executing the empty final batch that appears when the record count is an
				// exact multiple of the batch size. That pass still logs a rate of 0.
				if (batchSize > 0) {
					insert.executeBatch();
				}
				if (useTransactions) {
					connection.commit();
				}
				long duration = System.currentTimeMillis() - startTime;
				if (duration == 0) {
					// divide by zero safety
					duration = 1;
				}
				// Rates are measured in whole milliseconds. Example: 1000 rows in 250 ms give
				// 1000*1000/250 = 4000 per second.
				long tps = (batchSize * 1000) / duration;
				log.info(tps + " insertions per second for batch execution of " + batchSize  + " records (" + duration + " ms)");
				
			} while (stillProcessing);
			long overallDuration = System.currentTimeMillis() - overallStartTime;
			if (overallDuration == 0) {
				// divide by zero safety
				overallDuration = 1;
			}
			long tps = (insertCount * 1000) / overallDuration;
			dt.markTime(tps + " insertions per second overall for " + insertCount  + " insertions (" + overallDuration + " ms)");
	
		}
		finally {
			dt.markTime("Restoring regular HSQL settings and running a CHECKPOINT");
			// This runs even if an insert fails. It restores write delay and logging and writes a
			// checkpoint, so the inserted data reaches the database files.
			stmt.execute("SET FILES WRITE DELAY 500 MILLIS");
			stmt.execute("SET FILES LOG TRUE");
			stmt.execute("CHECKPOINT");

			dt.stop();
		}
		
	}

	/**
	 * Copies every SyncState row of otherJoinId to thisJoinId with one INSERT ... SELECT that runs
	 * inside the database. No rows pass through JDBC. The target join's old rows are deleted
	 * first, and executeUpdate gives the count used for the rate.
	 */
	public static void insertFromSelect(int otherJoinId, int thisJoinId) 
			throws SQLException 
	{
		Statement stmt = connection.createStatement();
		DebugTimer dt  = new DebugTimer("Preparing to copy HsqlSyncJoin from joinId " + otherJoinId + "; executing CHECKPOINT and deleting existing records (should not be any)");
		try {
			stmt.execute("SET FILES LOG FALSE");
			if (nioThresholdSize != 0) {
				stmt.execute("SET FILES NIO SIZE " + nioThresholdSize);
			}			
			stmt.execute("CHECKPOINT");
			int deletedCount = stmt.executeUpdate("DELETE FROM SyncState WHERE joinId=" + thisJoinId);
			if (deletedCount > 0) {
				log.info("Deleted " + deletedCount + "during copyStateFrom");
			}
			long overallStartTime = System.currentTimeMillis();

			dt.markTime("INSERT from SELECT");
			// Every column is copied as it is, except joinId, which is replaced by the target id
			// written into the SQL text.
			int insertCount = stmt.executeUpdate("INSERT INTO SyncState(nodeId, syncId, etag, modcount, modstamp, deleted, joinId) SELECT nodeId, syncId, etag, modcount, modstamp, deleted, " + thisJoinId + " FROM SyncState WHERE joinId = " + otherJoinId);
			
			long overallDuration = System.currentTimeMillis() - overallStartTime;
			if (overallDuration == 0) {
				// divide by zero safety
				overallDuration = 1;
			}
			long tps = (insertCount * 1000) / overallDuration;
			dt.markTime(tps + " insertions per second overall for " + insertCount  + " insertions (" + overallDuration + " ms)");
			
		}
		finally {
			dt.markTime("Restoring regular HSQL settings and running a CHECKPOINT");
			stmt.execute("SET FILES LOG TRUE");
			stmt.execute("CHECKPOINT");
			dt.stop();
		}
		
	}
	/**
	 * Does the same copy as insertFromSelect, but streams the source rows through a ResultSet and
	 * re-inserts them with batched prepared statements. This lets the two ways of copying be timed
	 * against each other. It uses the same static batch, transaction and NIO fields as blankTest.
	 */
	public static void copyStateFrom(int otherJoinId, int thisJoinId) 
			throws IOException, SQLException 
	{
		Statement stmt = connection.createStatement();
		DebugTimer dt  = new DebugTimer("Preparing to copy HsqlSyncJoin from joinId " + otherJoinId + "; executing CHECKPOINT and deleting existing records (should not be any)");
		try {
			stmt.execute("SET FILES LOG FALSE");
			if (nioThresholdSize != 0) {
				stmt.execute("SET FILES NIO SIZE " + nioThresholdSize);
			}			
			stmt.execute("CHECKPOINT");
			int deletedCount = stmt.executeUpdate("DELETE FROM SyncState WHERE joinId=" + thisJoinId);
			if (deletedCount > 0) {
				log.info("Deleted " + deletedCount + "during copyStateFrom");
			}
			dt.markTime("Execute SELECT");

			// The seventh selected column is never read. The insert writes thisJoinId, which is
			// fixed in the prepared SQL text.
			ResultSet rs = stmt.executeQuery(
					"SELECT nodeId, syncId, modcount, etag, modstamp, deleted, " + otherJoinId + " FROM SyncState WHERE joinId = " + otherJoinId 			
					);
			dt.markTime("Creating insert statement");

			PreparedStatement insert = connection.prepareStatement("INSERT INTO SyncState(nodeId, syncId, modcount, etag, modstamp, deleted, joinId) VALUES(?,?,?,?,?,?," + thisJoinId + ")");
			dt.markTime("Preparing batch");
			int insertCount = 0;
			
			long overallStartTime = System.currentTimeMillis();
			boolean stillProcessing;
			do {
				if (useTransactions) {
					connection.setAutoCommit(false);
				}
				dt.markTime("Executing next batch of insertions...");
				int batchSize = 0;
				// The batch loop ends when the ResultSet runs out instead of at a fixed count. A
				// full batch still leaves stillProcessing true, so the outer loop goes round
				// again.
				while (stillProcessing = rs.next()) {
					insert.setString(1, rs.getString(1));
					insert.setLong(2, rs.getLong(2));
					insert.setInt(3, rs.getInt(3));
					insert.setString(4, rs.getString(4));
					insert.setLong(5, rs.getLong(5));
					insert.setBoolean(6, rs.getBoolean(6));
					insert.addBatch();
					insertCount++;
					
					batchSize++;
					if (batchSize == maxBatchSize) {
						break;
					}
				}
				long startTime = System.currentTimeMillis();
				if (batchSize > 0) {
					insert.executeBatch();
				}
				if (useTransactions) {
					connection.commit();
				}

				long duration = System.currentTimeMillis() - startTime;
				if (duration == 0) {
					// divide by zero safety
					duration = 1;
				}
				long tps = (batchSize * 1000) / duration;
				log.info(tps + " insertions per second for batch execution of " + batchSize  + " records (" + duration + " ms)");
				
			} while (stillProcessing);
			long overallDuration = System.currentTimeMillis() - overallStartTime;
			if (overallDuration == 0) {
				// divide by zero safety
				overallDuration = 1;
			}
			long tps = (insertCount * 1000) / overallDuration;
			dt.markTime(tps + " insertions per second overall for " + insertCount  + " insertions (" + overallDuration + " ms)");

		}
		finally {
			// Running another statement on stmt here also closes the open ResultSet. Settings are
			// then restored the same way as in blankTest.
			dt.markTime("Restoring regular HSQL settings and running a CHECKPOINT");
			stmt.execute("SET FILES WRITE DELAY 500 MILLIS");
			stmt.execute("SET FILES LOG TRUE");
			stmt.execute("CHECKPOINT");
			dt.stop();

		}
	}
}
