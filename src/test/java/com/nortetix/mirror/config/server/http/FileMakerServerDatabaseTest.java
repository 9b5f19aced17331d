/*
 * Builds a hosted file on FileMakerServerStub with one Items record, a layout named by
 * MIRRORSYNC_LAYOUT and a script whose handler records each parameter before passing it on to
 * MirrorSyncScript. It then connects a FileMakerServerDatabase that DatabaseFactory makes from
 * FMServerProperties. The recorded parameters show which command each step sent:
 * establishConnection sends initialRequest with the session id, and reading a node's modifications
 * sends getModifications for the table. The script's replies fill in the FileMaker version, the
 * column maps and the record that the node's stream returns.
 */
package com.nortetix.mirror.config.server.http;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nortetix.core.AppSettings;
import com.nortetix.mirror.config.server.DatabaseFactory;
import com.nortetix.mirror.config.server.UserInfo;
import com.nortetix.mirror.model.ColumnInfo;
import com.nortetix.mirror.model.ConflictStrategy;
import com.nortetix.mirror.model.FMServerProperties;
import com.nortetix.mirror.model.FileMakerGoProperties;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.sync.Node;
import com.nortetix.sync.SyncDirection;
import com.nortetix.sync.SyncObject;
import com.nortetix.sync.SyncObjectStream;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import stubs.fms.FileMakerServerStub;
import stubs.fms.HostedDatabase;
import stubs.fms.MirrorSyncScript;

/**
 * A FileMaker Server file of a configuration before version 6, over HTTP: its MirrorSync script (the stand-in's
 * {@link MirrorSyncScript}), run through the Data API of the FileMaker Server stand-in, gives the initial request and
 * the records of a table.
 */
class FileMakerServerDatabaseTest {
    static {
        // MessageToClient and BinaryTransfer keep the context name they find when first used, and the embedded web
        // apps of later tests in this JVM share those classes: it is set as the web app sets it
        AppSettings.getSharedInstance().setProperty("contextName", "MirrorSync");
    }

    /**
     * The script handler fills this list with one entry per script run, in call order, so index 0
     * is the initial request and index 1 the first table read.
     */
    private final List<String> scriptParameters = new ArrayList<>();

    /**
     * Data columns are name then qty, with id as the primary key. It is called once for the hub
     * and once for the spoke, so the two sides never share one TableConfig object.
     */
    static TableConfig items() throws Exception {
        return new TableConfig("Items", "Items", new ColumnInfo("id", Types.VARCHAR, true), null, null, null,
            List.of(new ColumnInfo("name", Types.VARCHAR, true), new ColumnInfo("qty", Types.NUMERIC, true)), List.of(), false,
            SyncDirection.readWrite, ConflictStrategy.HubWins, false, false);
    }

    @Test
    void theScriptGivesTheInitialRequestAndTheRecords() throws Exception {
        try (FileMakerServerStub server = new FileMakerServerStub(0)) {
            HostedDatabase file = server.addDatabase("Inventory").addAccount("sync", "secret");
            // The fields are added with qty first, so the file's field order differs from the
            // config's data column order; the column map asserted below depends on that
            // difference.
            HostedDatabase.Table items = file.addTable("Items").field("qty", HostedDatabase.FieldType.NUMBER)
                .field("id", HostedDatabase.FieldType.TEXT).field("name", HostedDatabase.FieldType.TEXT);
            // qty is given as text, and the value read back is compared numerically below, so a
            // returned 12.50 would also pass.
            items.create(Map.of("id", "A1", "name", "Bolt", "qty", "12.5"));
            MirrorSyncScript script = new MirrorSyncScript();
            // The database looks up this layout and the script under DEFAULT_SCRIPT_NAME. The
            // handler records the parameter before running the script, so the call order can be
            // asserted even when a run throws.
            file.addLayout("Items", "Items").addLayout(FileMakerServerDatabase.MIRRORSYNC_LAYOUT, "Items").addScript(FileMakerServerDatabase.DEFAULT_SCRIPT_NAME, context -> {
                scriptParameters.add(context.parameter());
                return script.run(context);
            });

            ObjectNode fields = MirrorConfig.jsonConfigMapper.createObjectNode();
            fields.put("hostname", server.getUrl()).put("database", "Inventory").put("username", "sync").put("password", "secret");
            FMServerProperties properties = new FMServerProperties();
            // The hostname is the stub's URL, so the connection goes to the server started above.
            properties.readFields(fields, null);
            MirrorConfig config = new MirrorConfig();
            config.setHubDatabaseProperties(properties);
            TableConfig table = items();
            config.addTablesToSync(table, items());

            // The type of the properties names the server info that makes the database
            assertTrue(DatabaseFactory.createDatabase(new FileMakerGoProperties(), false) instanceof FileMakerGoDatabase);
            // The cast holds because the properties are FMServerProperties, just as the line above
            // gets a FileMakerGoDatabase from FileMakerGoProperties.
            FileMakerServerDatabase db = (FileMakerServerDatabase) DatabaseFactory.createDatabase(properties, false);
            try {
                assertEquals(FileMakerServerDatabase.ConnectionMode.HttpOnly, db.getConnectionMode());
                db.establishConnection(config, true, null, new UserInfo(), null, true);
                // The initial request is the first script run. Its Let must set $$hub to 1 and
                // carry the session id the database generated, so only the prefix is checked.
                assertTrue(scriptParameters.get(0).startsWith("Let([$$hub=1;$command=\"initialRequest\";$sessionId=\"" + db.getSessionUid() + "\""), scriptParameters.get(0));
                assertEquals(19, db.getFmVersion());
                // name and qty are the third and first fields the script reports
                assertArrayEquals(new int[]{2, 0}, db.getColumnMaps().get("Items"));

                Node node = db.createConnectedNode(config, table);
                // From -1 the stream returns the one record created above; that read is the second
                // script run, checked at the end.
                SyncObjectStream records = node.getModificationsSince(-1L, null, true, true, true);
                SyncObject record = records.next();
                assertEquals("A1", record.getNodeID());
                Object[] data = (Object[]) record.getData();
                // data follows the config's data column order, name then qty, and not the file's
                // field order.
                assertEquals("Bolt", data[0]);
                assertEquals(0, new BigDecimal("12.5").compareTo(new BigDecimal(data[1].toString())));
                assertTrue(scriptParameters.get(1).contains("$command=\"getModifications\";$table=\"Items\""), scriptParameters.get(1));
            } finally {
                // Closed in finally, so the session ends before try-with-resources closes the stub
                // server.
                db.close();
            }
        }
    }
}
