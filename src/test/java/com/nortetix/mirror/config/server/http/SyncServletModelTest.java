/*
 * Drives one read from a client of a configuration before version 6 through a SyncServletModel.
 * The model is built from the client's InitialRequest, and a RemoteNode is created for the table.
 * handleRequest is the client's side: it returns null when there is nothing to do, or the queued
 * commands. getModificationsSince is the sync's side: it queues a command and blocks until a later
 * handleRequest delivers the answer. Closing the model's database closes the model and removes it
 * from the session map.
 */
package com.nortetix.mirror.config.server.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortetix.core.AppSettings;
import com.nortetix.mirror.model.FileMakerGoProperties;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.sync.SyncObject;
import com.nortetix.sync.SyncObjectStream;

import java.io.StringWriter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * A sync reads a table of a FileMaker Go client of a configuration before version 6: its command waits for the
 * client's request, and the client's next request is the answer.
 */
class SyncServletModelTest {
    static {
        // MessageToClient and BinaryTransfer keep the context name they find when first used, and the embedded web
        // apps of later tests in this JVM share those classes: it is set as the web app sets it
        AppSettings.getSharedInstance().setProperty("contextName", "MirrorSync");
    }

    @Test
    void theClientsNextRequestAnswersTheCommandsItTook() throws Exception {
        // The initial request describes the client's table: one record, with its columns in the
        // order name, id, qty.
        InitialRequest request = new InitialRequest();
        request.clientName = "iPad";
        request.version = "1.9";
        TableProperties items = new TableProperties();
        items.setCount(1L);
        items.setCols(List.of("name", "id", "qty"));
        request.tables = Map.of("Items", items);
        SyncServletModel model = new SyncServletModel("s1", request, new FileMakerGoProperties());
        MirrorConfig config = new MirrorConfig();
        TableConfig table = FileMakerServerDatabaseTest.items();
        config.addTablesToSync(FileMakerServerDatabaseTest.items(), table);
        // The node comes from the model's own database, so the commands it issues are queued on
        // this model and answered through its handleRequest.
        SyncServletModel.RemoteNode node = (SyncServletModel.RemoteNode) model.getDatabase().createConnectedNode(config, table);

        // Nothing to do yet: the client is told to ask again
        assertNull(model.handleRequest("", 50, TimeUnit.MILLISECONDS));
        // The read runs on another thread because getModificationsSince blocks until the client
        // answers, and on the test thread nothing could then call handleRequest.
        CompletableFuture<SyncObjectStream> read = CompletableFuture.supplyAsync(() -> {
            try {
                return node.getModificationsSince(-1L, null, true, true, true);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // This second empty request collects the command queued by the read; five seconds bounds
        // the wait in case the other thread starts late.
        List<MessageToClient> commands = model.handleRequest("", 5, TimeUnit.SECONDS);
        StringWriter text = new StringWriter();
        commands.get(0).appendTo(text);
        // The command is the text of a FileMaker Let calculation that names the command, the table
        // and the session id.
        assertTrue(text.toString().startsWith("Let([$command=\"getModifications\";$table=\"Items\";$sessionId=\"s1\""), text.toString());
        // The read has issued its command but has no answer yet, so it is still blocked.
        assertFalse(read.isDone());

        // The body of the next request is the answer: a count plus records with id, recid,
        // modcount and the data in the client's column order. Null comes back because no command
        // is waiting.
        assertNull(model.handleRequest("{\"count\": 1, \"records\": [{\"id\": \"A1\", \"recid\": 7, \"modcount\": 2, \"data\": [\"Bolt\", \"A1\", \"3\"]}]}",
            50, TimeUnit.MILLISECONDS));
        // The read now completes with a stream, and its first record is the one from the answer.
        SyncObject record = read.get(5, TimeUnit.SECONDS).next();
        assertEquals("A1", record.getNodeID());
        // The record's recid of 7 becomes the insert order.
        assertEquals(7L, record.getInsertOrder());
        assertEquals("Bolt", ((Object[]) record.getData())[0]);
        // The data holds only name and qty, because the key column id is left out. The text "3"
        // arrives as a number, so this reads it through Number.
        assertEquals(3, ((Number) ((Object[]) record.getData())[1]).intValue());

        // Closing the model's database is enough to close the model and remove it from
        // modelsBySessionId.
        model.getDatabase().close();
        assertTrue(model.isClosed());
        assertNull(SyncServletModel.modelsBySessionId.get("s1"));
    }
}
