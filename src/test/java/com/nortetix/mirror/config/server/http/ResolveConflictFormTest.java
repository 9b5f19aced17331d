/*
 * Builds a configuration named Contacts from JSON, with a MySQL hub and a FileMakerGoPropertiesV6
 * spoke. It gives it a device with no conflicts and renders the page for resolving conflicts. The
 * checks find the conflicts and database info in the payload script, texts from the strings
 * bundle, and the device's database id escaped for HTML inside an attribute.
 */
package com.nortetix.mirror.config.server.http;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nortetix.mirror.model.FileMakerGoPropertiesV6;
import com.nortetix.mirror.model.MirrorConfig;
import com.nortetix.mirror.model.SqlProperties;
import com.nortetix.mirror.model.dbtypes.MySQL;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The conflict page is filled in from its template, the strings bundle and the conflicts of a device.
 */
class ResolveConflictFormTest {

    @Test
    void thePageCarriesTheConflictsTheTextsAndTheDatabaseId() throws Exception {
        ObjectNode json = MirrorConfig.jsonConfigMapper.createObjectNode();
        json.put("name", "Contacts");
        json.set("hubDatabaseProperties", MirrorConfig.jsonConfigMapper.valueToTree(new SqlProperties(new MySQL())));
        json.putArray("spokesDatabaseProperties").add(MirrorConfig.jsonConfigMapper.valueToTree(new FileMakerGoPropertiesV6()));
        MirrorConfig config = MirrorConfig.jsonConfigMapper.treeToValue(json, MirrorConfig.class);
        // The device id contains angle brackets, so the escaping in the attribute can be seen; the
        // empty conflict list must come out as an empty conflictNodes array.
        TransientClientData client = TransientClientData.setConflicts(null, "db<1>", List.of());

        String html = new ResolveConflictForm().generateResolveConflictsHtml(config, "db<1>", client, null, false);

        assertTrue(html.contains("var payload = {\"conflictNodes\":[],\"dbInfo\":{"), html);
        // My copy and the page title come from the strings bundle, not from the configuration.
        assertTrue(html.contains("\"name\":\"My copy\""));
        assertTrue(html.contains("\"mirrorSyncConflictResolution\":\"Resolve sync conflicts\""));
        assertTrue(html.contains("data-database-id=\"db&lt;1&gt;\""));
    }
}
