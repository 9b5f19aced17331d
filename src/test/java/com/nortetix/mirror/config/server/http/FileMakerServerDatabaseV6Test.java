/*
 * Checks foreign key detection on a hosted file built by FileMakerServerSyncTest.file, which
 * brings a Customers table, with Orders and Notes added here and related to it. DatabaseFactory
 * connects to the file, getTableDetails reads the two tables of the sync, and
 * autoDetectForeignKeys turns the file's relationships into keys grouped by table name.
 */
package com.nortetix.mirror.config.server.http;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.nortetix.mirror.config.server.DatabaseFactory;
import com.nortetix.mirror.config.server.MirrorSyncDatabase;
import com.nortetix.mirror.model.TableConfig;
import com.nortetix.mirror.model.TableInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.junit.jupiter.api.Test;

import stubs.fms.FileMakerServerStub;
import stubs.fms.HostedDatabase;
import stubs.fms.HostedDatabase.AutoEnter;
import stubs.fms.HostedDatabase.FieldType;

/**
 * The foreign keys of a FileMaker Server file, as FileMakerServerDatabaseV6 reads them through the worker script's
 * getBaseTables and getRelationInfo: a relationship yields a foreign key on the side that refers to the other
 * side's primary key, whichever side it was drawn from, and only between tables of the sync.
 */
class FileMakerServerDatabaseV6Test {
    @Test
    void foreignKeysComeFromTheRelationshipsToPrimaryKeys() throws Exception {
        try (FileMakerServerStub fms = new FileMakerServerStub(0)) {
            FileMakerServerSyncTest.FileMakerSide shop = FileMakerServerSyncTest.file(fms, "Shop");
            HostedDatabase db = fms.getDatabase("Shop");
            db.addTable("Orders").field("id", FieldType.NUMBER, AutoEnter.SERIAL).field("customer_id", FieldType.TEXT).field("note_id", FieldType.TEXT);
            db.addTable("Notes").field("id", FieldType.TEXT, AutoEnter.UUID);
            db.addLayout("Orders", "Orders").addLayout("Notes", "Notes");
            // The first relationship is drawn from Customers.id to Orders.customer_id and the
            // second from Orders.note_id to Notes.id, so keys must be found whichever side a
            // relationship starts from.
            db.addRelationship("Customers", "id", "Orders", "customer_id").addRelationship("Orders", "note_id", "Notes", "id");
            MirrorSyncDatabase database = DatabaseFactory.createConnectedDatabase(shop.properties(), false);
            try {
                // Notes is left out of the list, so the Orders to Notes relationship must yield no
                // key.
                Collection<TableInfo> infos = database.getTableDetails(List.of("Customers", "Orders"));
                List<TableConfig> configs = new ArrayList<>();
                infos.forEach(info -> configs.add(new TableConfig(info)));
                // Only Orders gets a key, customer_id to Customers; comparing the map's toString
                // checks the whole result at once.
                assertEquals("{Orders=[customer_id -> Customers]}", database.autoDetectForeignKeys(infos, configs, "Shop").toString());
            } finally {
                database.close();
            }
        }
    }
}
