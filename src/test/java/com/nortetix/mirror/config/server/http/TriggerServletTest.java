/*
 * Runs a whole sync through ConfigServerImpl.triggerSyncFromURL between a FileMaker file served by
 * FileMakerServerStub and a MariaDB database. It first triggers with the configuration found by
 * name and then with its id as text. Each call returns a Future, and get() waits for the sync to
 * finish before the spoke's rows are read. Every record is inserted on the hub before the trigger,
 * and the spoke's names show which syncs ran. The HTTP trigger at the end must leave the spoke
 * unchanged.
 */
package com.nortetix.mirror.config.server.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortetix.mirror.EmbeddedWebApp;
import com.nortetix.mirror.config.server.ConfigServerImpl;
import com.nortetix.mirror.config.server.SyncResult;
import com.nortetix.mirror.config.server.SyncServer;
import com.nortetix.sync.MissingConfigurationException;

import java.io.File;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.fms.FileMakerServerStub;

/**
 * A sync started for a trigger URL, by the configuration's name or by its trigger token, with the FileMaker
 * Server stand-in as the hub of a MariaDB spoke; an unknown name fails with the code's error. The servlet itself
 * answers only a licensed server, so here its licence check refuses.
 */
class TriggerServletTest {
    @TempDir
    File base;
    /**
     * mariaDb adds the name of each database it creates to this list, so dropDatabases can remove
     * them after every test, even a failed one.
     */
    private final List<String> databases = new ArrayList<>();

    @AfterEach
    void dropDatabases() throws Exception {
        for (String name : databases) {
            // DROP DATABASE IF EXISTS keeps the cleanup from failing when a test stopped before
            // its database was created.
            FileMakerServerSyncTest.sql("", "DROP DATABASE IF EXISTS " + name);
        }
    }

    @Test
    void triggerUrlSyncsTheConfigurationItNames() throws Exception {
        try (FileMakerServerStub fms = new FileMakerServerStub(0)) {
            FileMakerServerSyncTest.FileMakerSide hub = FileMakerServerSyncTest.file(fms, "Shop");
            FileMakerServerSyncTest.MariaDbSide spoke = FileMakerServerSyncTest.mariaDb(databases);
            hub.insert("Ann");
            try (EmbeddedWebApp app = FileMakerServerSyncTest.start(base, hub, spoke)) {
                SyncServer server = SyncServer.getInstance();
                try (ConfigServerImpl configServer = new ConfigServerImpl(server)) {
                    // get() blocks until the sync is done and rethrows its failure, so the spoke
                    // is read only after the first record has been copied.
                    configServer.triggerSyncFromURL(server.getConfigNamed("Shop", true), "user-1").get();
                    assertEquals(List.of("Ann"), spoke.names());
                    // The last finished sync's status text begins with the configuration's name.
                    assertTrue(server.getStatus().getLastFinishedSyncStatus().getText().startsWith("Configuration: Shop"));

                    hub.insert("Bob");
                    // A second trigger, by id, copies only the new record, and the spoke then
                    // holds both records in name order.
                    configServer.triggerSyncFromURL(server.getConfigNamed("Shop", true).getId().toString(), null).get();
                    assertEquals(List.of("Ann", "Bob"), spoke.names());

                    Future<SyncResult> unknown = configServer.triggerSyncFromURL("Nope", null);
                    // An unknown name does not fail the call itself. The
                    // MissingConfigurationException is carried in the Future and comes out of
                    // get() wrapped in ExecutionException.
                    ExecutionException e = assertThrows(ExecutionException.class, unknown::get);
                    assertInstanceOf(MissingConfigurationException.class, e.getCause());
                    assertEquals("There is no configuration named 'Nope', nor one with that trigger token", e.getCause().getMessage());
                }
                // A third record is inserted first, so any sync that the HTTP request did run
                // would show up on the spoke.
                hub.insert("Cid");
                HttpResponse<String> response = app.get("trigger/Shop?wait");
                // The response body is passed as the assertion message, so a failure shows what
                // the servlet answered.
                assertEquals(500, response.statusCode(), response.body());
                assertEquals(List.of("Ann", "Bob"), spoke.names());
            }
        }
    }
}
