package com.nortetix.sync;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public abstract class NodeAdaptor implements Node {
    private static final Logger log = Logger.getLogger(NodeAdaptor.class.getName());
    private final Database database;
    private final boolean hub;

    protected NodeAdaptor(@NotNull Database database, boolean hub) {
        this.database = database;
        this.hub = hub;
    }

    @Override
    @NotNull
    public Database getDatabase() {
        return database;
    }

    @Override
    public int getFetchOverlapTime() {
        // Every subclass gets a fixed overlap of 60000 unless it overrides this.
        return 60000;
    }

    @Override
    public boolean isHub() {
        return hub;
    }

    @Override
    public String getDataDescription(@NotNull Object data) {
        return String.valueOf(data);
    }

    @Override
    public void loadEventData(Collection<SyncChangeEvent> changeEvents, NodeGroup nodeGroup,
                              @NotNull HsqlSyncJoin syncJoin, boolean isSkippingFieldsAllowed) throws DatabaseException, AbortException {
        // Stays null when every event already has data, so getSyncObjects is never called.
        LinkedHashMap<String, SyncObject> nodeIdsMissingData = null;
        // Look for any event objects that are actually just NodeID placeholders.  For efficiency, we want to fetch
        // them all together using as few queries as possible.
        for (SyncChangeEvent syncChangeEvent : changeEvents) {
            if (syncChangeEvent.getSyncObject().getData() == null) {
                if (nodeIdsMissingData == null) {
                    // Sized to the event count, which is the most keys it can ever hold.
                    nodeIdsMissingData = new LinkedHashMap<>(changeEvents.size());
                }
                // Pull out the nodeID and add it to the list
                nodeIdsMissingData.put(syncChangeEvent.getSyncObject().getNodeID(), null);
            }
        }
        if (nodeIdsMissingData != null) {
            log.info("getSyncObjects called with " + nodeIdsMissingData.size() + " nodeIds on " + this + "; includeData: true; applyFilter: true; reason: loadEventData");
            // Loads data and applies the active check, filling in the map values in place.
            getSyncObjects(nodeIdsMissingData, true, true);
            // Associate the map items with the corresponding sync change events
            for (SyncChangeEvent emptySyncChangeEvents : changeEvents) {
                // Only events that lacked data are filled; events that already had data keep it.
                if (emptySyncChangeEvents.getSyncObject().getData() == null) {
                    // Relies on getSyncObjects having filled every requested key; a missing entry
                    // throws NullPointerException here.
                    Object missingData = nodeIdsMissingData.get(emptySyncChangeEvents.getSyncObject().getNodeID()).getData();
                    emptySyncChangeEvents.getSyncObject().setData(missingData);
                }
            }
        }
    }

    @Override
    public void free(Object data) {
        // Nothing to free by default
    }

    @Override
    public String updateSyncTimestamp() {
        // By default, do nothing
        return null;
    }
}
