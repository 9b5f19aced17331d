/*
 * Syncs a MariaDB hub with a RedShiftDatabase through the same factory and connection calls the
 * server uses, and then checks what reached the spoke. The first test watches the RedShiftNode log
 * for the COPY statement. When the statement is logged, it fetches the gzipped CSV batch from the
 * AwsStandIn bucket and compares its lines with the hub's rows, because the COPY itself must fail.
 * The second test uses an integer-keyed table, syncs twice with the same HsqlJoinStore and checks
 * that an update reaches the spoke row it first inserted. Each test creates and drops a schema and
 * a database named NAME.
 */
package com.nortetix.redshift;

import static com.nortetix.mirror.TestDatabases.execute;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortetix.aws.AwsRequest;
import com.nortetix.mirror.config.server.DatabaseFactory;
import com.nortetix.mirror.config.server.MirrorSyncDatabase;
import com.nortetix.mirror.config.server.MySQLDatabase;
import com.nortetix.mirror.config.server.UserInfo;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.TableInfo;
import com.nortetix.mirror.model.dbtypes.MySQL;
import com.nortetix.sync.Database;
import com.nortetix.sync.DefaultConflictResolver;
import com.nortetix.sync.Engine;
import com.nortetix.sync.HsqlJoinStore;
import com.nortetix.sync.NodeConfiguration;
import com.nortetix.sync.OperationsSummary;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.aws.AwsStandIn;

/**
 * A Redshift database whose JDBC side is PostgreSQL (localhost:5432, database, user and password
 * mirrorsync), found and synced through DatabaseFactory as the server does, with a MariaDB hub
 * (localhost:3306) of UUID-keyed records. The batch of new records goes to the S3 bucket of the
 * AWS stand-in as a gzipped CSV, read there while COPY runs; PostgreSQL has no COPY from S3, so
 * the sync fails at that statement. The records of an integer-keyed table are written with SQL.
 * The database's URL names no schema: its properties' schema is the one synced.
 */
class RedShiftDatabaseTest {
    private static final Logger log = Logger.getLogger(RedShiftDatabaseTest.class.getName());
    /**
     * A random name for each run keeps the schema and the database apart from other runs. It
     * starts with t, so it never starts with a digit.
     */
    private static final String NAME = "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    private static final String BUCKET = "mirrorsync-copy";
    /**
     * Group 1 captures the object key that the COPY statement reads from the bucket, so the
     * watcher can fetch that object. The credentials show up in the log already masked.
     */
    private static final Pattern COPY = Pattern.compile("COPY \"" + NAME + "\".\"contact\" \\(\"id\",\"name\"\\) FROM 's3://" + BUCKET + "/([^']+)' CREDENTIALS '<credentialsMasked>' CSV GZIP TRUNCATECOLUMNS");

    @TempDir
    File dataDir;

    /**
     * The rows are quoted like the staged CSV lines and ordered by name, so the two can be
     * compared as lists.
     */
    private static List<String> hubRows(String url) throws Exception {
        List<String> result = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(url, "mirrorsync", "mirrorsync"); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT id, name FROM contact ORDER BY name")) {
            while (rs.next()) {
                result.add("\"" + rs.getString(1) + "\",\"" + rs.getString(2) + "\"");
            }
        }
        return result;
    }

    /**
     * A spoke row is shown as its key and name, for example "1 Eve".
     */
    private static List<String> spokeRows(String pg) throws Exception {
        List<String> result = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(pg, "mirrorsync", "mirrorsync"); Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT id, name FROM " + NAME + ".person")) {
            while (rs.next()) {
                result.add(rs.getInt(1) + " " + rs.getString(2));
            }
        }
        return result;
    }

    /**
     * Only name becomes a data column. modified is used as the timestamp only where the table has
     * it, so contact has none and person has one.
     */
    private static TableConfig tableConfig(MirrorSyncDatabase database, String table, boolean uuid) throws Exception {
        TableInfo info = database.getTableDetail(table);
        TableConfig result = new TableConfig(info);
        result.addDataColumn(info.getColumnWithName("name", true).orElseThrow());
        info.getColumnWithName("modified", true).ifPresent(result::setModTimeColumn);
        result.setUUID(uuid);
        return result;
    }

    /** Properties of the Redshift database in this test's schema, with a URL that names no schema, and its bucket in the AWS stand-in. */
    private static RedShiftProperties properties(String pg, AwsStandIn aws) {
        RedShiftProperties result = new RedShiftProperties();
        // The schema comes from the properties, because the JDBC URL names only the database.
        result.readFields(MirrorConfig.jsonConfigMapper.createObjectNode().put("jdbcUrl", pg).put("driverClassName", "org.postgresql.Driver")
                .put("username", "mirrorsync").put("password", "mirrorsync").put("schema", NAME).put("awsAccessKey", aws.getAccessKey())
                .put("awsSecretKey", aws.getSecretKey()).put("awsRegionCode", "us-east-1").put("bucketName", BUCKET), null);
        return result;
    }

    /** Syncs table {@code table} of the MariaDB hub with the Redshift spoke once, connected as the server does it; returns the sync's failure, or null. */
    private static Exception sync(RedShiftProperties properties, HsqlJoinStore store, String table, boolean uuid) throws Exception {
        SqlProperties hubProperties = new SqlProperties(new MySQL());
        hubProperties.readFields(MirrorConfig.jsonConfigMapper.createObjectNode().put("hostname", "localhost").put("username", "mirrorsync")
                .put("password", "mirrorsync").put("database", NAME), null);
        // Creating with false gives unconnected databases; the hub is connected at 619 and the
        // spoke through reflection below.
        MySQLDatabase hub = (MySQLDatabase) DatabaseFactory.createDatabase(hubProperties, false);
        RedShiftDatabase spoke = (RedShiftDatabase) DatabaseFactory.createDatabase(properties, false);
        try {
            MirrorConfig config = new MirrorConfig();
            config.setHubDatabaseProperties(hubProperties);
            config.setSpokesDatabaseProperties(List.of(properties));
            hub.establishConnection(config, true, null, new UserInfo(), null, true);
            // as SyncServer connects it, from the package where this is visible
            Method establishConnection = MirrorSyncDatabase.class.getDeclaredMethod("establishConnection", MirrorConfig.class, boolean.class,
                    MirrorSyncDatabase.class, UserInfo.class, OperationsSummary.class, boolean.class);
            establishConnection.setAccessible(true);
            establishConnection.invoke(spoke, config, false, hub, new UserInfo(), null, true);
            TableConfig hubTable = tableConfig(hub, table, uuid);
            TableConfig spokeTable = tableConfig(spoke, table, uuid);
            config.addTablesToSync(hubTable, spokeTable);
            // nameUUIDFromBytes always gives the same id for NAME, so both syncs of the second
            // test use the same store entries and the second one sees the records paired by the
            // first.
            NodeConfiguration nodeConfig = new NodeConfiguration(hub, UUID.nameUUIDFromBytes(NAME.getBytes()), store, log, log);
            nodeConfig.addGroup(table, hub.createConnectedNode(config, hubTable), spoke.createConnectedNode(config, spokeTable));
            nodeConfig.setConflictResolver(new DefaultConflictResolver());
            // flagDatabaseForRecovery is overridden to do nothing, so a failed COPY only shows as
            // the exception returned below.
            Engine engine = new Engine(nodeConfig) {
                @Override
                protected void flagDatabaseForRecovery(Database database) {
                }
            };
            try {
                engine.doSync();
                return null;
            } catch (Exception e) {
                // The failure is returned rather than thrown, so the first test can check its
                // message; finally closes the engine in both cases.
                return e;
            } finally {
                engine.close();
            }
        } finally {
            hub.close();
            spoke.close();
        }
    }

    @Test
    void batchesAreStagedInS3ForCopy() throws Exception {
        String pg = "jdbc:postgresql://localhost:5432/mirrorsync";
        String mariaDb = "jdbc:mysql://localhost:3306/";
        execute(pg, "CREATE SCHEMA " + NAME, "CREATE TABLE " + NAME + ".contact (id VARCHAR(36) PRIMARY KEY, name VARCHAR(80))");
        execute(mariaDb, "CREATE DATABASE " + NAME, "CREATE TABLE " + NAME + ".contact (id CHAR(36) PRIMARY KEY, name VARCHAR(80))",
                "INSERT INTO " + NAME + ".contact VALUES (UUID(), 'Ann'), (UUID(), 'Bob')");
        Logger nodeLog = Logger.getLogger(RedShiftNode.class.getName());
        List<String> staged = new ArrayList<>();
        try (AwsStandIn aws = new AwsStandIn(); HsqlJoinStore store = new HsqlJoinStore(dataDir, "mirrorsync")) {
            // The endpoint property sends AwsRequest calls to the AwsStandIn, and it is cleared in
            // finally so that later tests are not affected.
            System.setProperty(AwsRequest.ENDPOINT_PROPERTY, aws.getEndpoint());
            aws.createBucket(BUCKET);
            // the staged file is read as the COPY is issued, before the node deletes it
            Handler copyWatcher = new Handler() {
                @Override
                public void publish(LogRecord record) {
                    // Every log record of the node is checked, and only the COPY statement for
                    // this schema's contact table matches.
                    Matcher copy = COPY.matcher(record.getMessage());
                    if (copy.find()) {
                        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(aws.getObject(BUCKET, copy.group(1))))) {
                            staged.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        } catch (Exception e) {
                            // A failed fetch or gunzip is turned into an unchecked exception,
                            // because publish cannot throw checked ones.
                            throw new IllegalStateException(e);
                        }
                    }
                }

                @Override
                public void flush() {
                }

                @Override
                public void close() {
                }
            };
            nodeLog.addHandler(copyWatcher);

            RedShiftProperties properties = properties(pg, aws);
            // Connected through the factory alone, the database lists only the table in NAME's
            // schema and finds id as its key.
            MirrorSyncDatabase found = DatabaseFactory.createConnectedDatabase(properties, false);
            try {
                assertEquals(List.of("contact"), List.copyOf(found.getTableNames()));
                assertEquals("id", found.getTableDetail("contact").getPkColumn1().orElseThrow().getName());
            } finally {
                found.close();
            }
            Exception failure = sync(properties, store, "contact", true);
            // The sync stops at the COPY, and its message names the failed operation.
            assertTrue(String.valueOf(failure).contains("RedShift COPY operation failed"), String.valueOf(failure));
            // Both hub rows went into a single staged batch.
            assertEquals(1, staged.size());
            // The keys are random, so the lines are sorted by the text from the first comma on,
            // which is the name. For example, "x","Ann" is compared as ,"Ann", which puts the
            // lines in the same order as ORDER BY name in hubRows.
            List<String> lines = staged.get(0).lines().sorted((a, b) -> a.substring(a.indexOf(',')).compareTo(b.substring(b.indexOf(',')))).toList();
            assertEquals(hubRows(mariaDb + NAME), lines);
        } finally {
            // Every handler of the node's logger is removed, not only the watcher, so none are
            // left for other tests.
            for (Handler handler : nodeLog.getHandlers()) {
                nodeLog.removeHandler(handler);
            }
            System.clearProperty(AwsRequest.ENDPOINT_PROPERTY);
            execute(pg, "DROP SCHEMA IF EXISTS " + NAME + " CASCADE");
            execute(mariaDb, "DROP DATABASE IF EXISTS " + NAME);
        }
    }

    /** An integer-keyed table's records are written with SQL, not COPY: an update keeps the spoke's own key. */
    @Test
    void updatesOfAnIntegerKeyedTableKeepTheSpokesKey() throws Exception {
        String pg = "jdbc:postgresql://localhost:5432/mirrorsync";
        String mariaDb = "jdbc:mysql://localhost:3306/";
        // The spoke's SERIAL key starts at 1, while the hub's row has the key 5.
        execute(pg, "CREATE SCHEMA " + NAME, "CREATE TABLE " + NAME + ".person (id SERIAL PRIMARY KEY, name VARCHAR(80))");
        execute(mariaDb, "CREATE DATABASE " + NAME, "CREATE TABLE " + NAME + ".person (id INT AUTO_INCREMENT PRIMARY KEY, name VARCHAR(80), "
                        + "modified TIMESTAMP(3) NOT NULL DEFAULT CURRENT_TIMESTAMP(3) ON UPDATE CURRENT_TIMESTAMP(3))",
                "INSERT INTO " + NAME + ".person VALUES (5, 'Eve', DEFAULT)");
        try (AwsStandIn aws = new AwsStandIn(); HsqlJoinStore store = new HsqlJoinStore(dataDir, "mirrorsync")) {
            System.setProperty(AwsRequest.ENDPOINT_PROPERTY, aws.getEndpoint());
            aws.createBucket(BUCKET);
            RedShiftProperties properties = properties(pg, aws);
            assertEquals(null, sync(properties, store, "person", false));
            // The inserted row got the spoke's own key 1, not the hub's 5.
            assertEquals(List.of("1 Eve"), spokeRows(pg));
            // The ON UPDATE clause moves modified forward, which is how the sync sees the change.
            execute(mariaDb + NAME, "UPDATE person SET name = 'Eva'");
            assertEquals(null, sync(properties, store, "person", false));
            // The same spoke row with key 1 now has the new name, and no second row was inserted.
            assertEquals(List.of("1 Eva"), spokeRows(pg));
        } finally {
            System.clearProperty(AwsRequest.ENDPOINT_PROPERTY);
            execute(pg, "DROP SCHEMA IF EXISTS " + NAME + " CASCADE");
            execute(mariaDb, "DROP DATABASE IF EXISTS " + NAME);
        }
    }
}
