package com.nortetix.sync;

/** A node whose deletions can be detected by scanning its node IDs. */
public interface DeleteScanningNode extends Node {
    /** Returns an iterator over the node IDs currently present on this node. */
    NodeIdIterator getNodeIds() throws DatabaseException, AbortException;
}
