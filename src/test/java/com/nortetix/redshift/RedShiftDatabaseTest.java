package com.nortetix.redshift;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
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
 * the sync fails at that statement.
 */
class RedShiftDatabaseTest {
    private static final Logger log = Logger.getLogger(RedShiftDatabaseTest.class.getName());
    private static final String NAME = "t" + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    private static final String BUCKET = "mirrorsync-copy";
    private static final Pattern COPY = Pattern.compile("COPY \"contact\" \\(\"id\",\"name\"\\) FROM 's3://" + BUCKET + "/([^']+)' CREDENTIALS '<credentialsMasked>' CSV GZIP TRUNCATECOLUMNS");

    @TempDir
    File dataDir;

    private static void execute(String url, String... statements) throws Exception {
        try (Connection connection = DriverManager.getConnection(url, "mirrorsync", "mirrorsync"); Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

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

    private static TableConfig tableConfig(MirrorSyncDatabase database) throws Exception {
        TableInfo contact = database.getTableDetail("contact");
        TableConfig result = new TableConfig(contact);
        result.addDataColumn(contact.getColumnWithName("name", true).orElseThrow());
        result.setUUID(true);
        return result;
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
            System.setProperty(AwsRequest.ENDPOINT_PROPERTY, aws.getEndpoint());
            aws.createBucket(BUCKET);
            // the staged file is read as the COPY is issued, before the node deletes it
            Handler copyWatcher = new Handler() {
                @Override
                public void publish(LogRecord record) {
                    Matcher copy = COPY.matcher(record.getMessage());
                    if (copy.find()) {
                        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(aws.getObject(BUCKET, copy.group(1))))) {
                            staged.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        } catch (Exception e) {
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

            RedShiftProperties properties = new RedShiftProperties();
            properties.readFields(MirrorConfig.jsonConfigMapper.createObjectNode().put("jdbcUrl", pg + "?currentSchema=" + NAME).put("driverClassName", "org.postgresql.Driver")
                    .put("username", "mirrorsync").put("password", "mirrorsync").put("schema", NAME).put("awsAccessKey", aws.getAccessKey())
                    .put("awsSecretKey", aws.getSecretKey()).put("awsRegionCode", "us-east-1").put("bucketName", BUCKET), null);
            SqlProperties hubProperties = new SqlProperties(new MySQL());
            hubProperties.readFields(MirrorConfig.jsonConfigMapper.createObjectNode().put("hostname", "localhost").put("username", "mirrorsync")
                    .put("password", "mirrorsync").put("database", NAME), null);

            MirrorSyncDatabase found = DatabaseFactory.createConnectedDatabase(properties, false);
            try {
                assertEquals(List.of("contact"), List.copyOf(found.getTableNames()));
                assertEquals("id", found.getTableDetail("contact").getPkColumn1().orElseThrow().getName());
            } finally {
                found.close();
            }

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
                TableConfig hubTable = tableConfig(hub);
                TableConfig spokeTable = tableConfig(spoke);
                config.addTablesToSync(hubTable, spokeTable);
                NodeConfiguration nodeConfig = new NodeConfiguration(hub, UUID.nameUUIDFromBytes(NAME.getBytes()), store, log, log);
                nodeConfig.addGroup("contact", hub.createConnectedNode(config, hubTable), spoke.createConnectedNode(config, spokeTable));
                nodeConfig.setConflictResolver(new DefaultConflictResolver());
                Engine engine = new Engine(nodeConfig) {
                    @Override
                    protected void flagDatabaseForRecovery(Database database) {
                    }
                };
                try {
                    Exception failure = assertThrows(Exception.class, engine::doSync);
                    assertTrue(String.valueOf(failure.getMessage()).contains("RedShift COPY operation failed"), String.valueOf(failure));
                } finally {
                    engine.close();
                }
            } finally {
                hub.close();
                spoke.close();
            }
            assertEquals(1, staged.size());
            List<String> lines = staged.get(0).lines().sorted((a, b) -> a.substring(a.indexOf(',')).compareTo(b.substring(b.indexOf(',')))).toList();
            assertEquals(hubRows(mariaDb + NAME), lines);
        } finally {
            for (Handler handler : nodeLog.getHandlers()) {
                nodeLog.removeHandler(handler);
            }
            System.clearProperty(AwsRequest.ENDPOINT_PROPERTY);
            execute(pg, "DROP SCHEMA IF EXISTS " + NAME + " CASCADE");
            execute(mariaDb, "DROP DATABASE IF EXISTS " + NAME);
        }
    }
}
