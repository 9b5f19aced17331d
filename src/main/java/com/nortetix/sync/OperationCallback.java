package com.nortetix.sync;

/**
 * Receives each write result, rescan requests and liveness signals, and supplies a node group.
 */
public interface OperationCallback {
    void operationDidExecute(WriteResult result);

    void triggerRescan();

    NodeGroup getNodeGroup();

    void stillAlive();

}
