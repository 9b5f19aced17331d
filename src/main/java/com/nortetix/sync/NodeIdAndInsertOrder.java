/*
 * Immutable pair of a node ID and its insert order.
 */
package com.nortetix.sync;

import java.util.Objects;

/** Pairs a node ID with its insert order. */
class NodeIdAndInsertOrder {
    final String nodeId;
    final long insertOrder;

    NodeIdAndInsertOrder(final Engine.SyncRun syncRun, String nodeId, long insertOrder) {
        // A null sync run throws NullPointerException. The run is only checked and is not stored.
        Objects.requireNonNull(syncRun);
        this.nodeId = nodeId;
        this.insertOrder = insertOrder;
    }

    @Override
    public String toString() {
        return "NodeIdAndInsertOrder{" +
                "nodeId='" + nodeId + '\'' +
                ", insertOrder=" + insertOrder +
                '}';
    }
}
