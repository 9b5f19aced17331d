/*
 * Pairs layout names for delete scanning with a list of sync operations.
 */
package com.nortetix.mirror.config.server.http;

import com.nortetix.sync.Operation;

import java.util.List;

class LayoutsOrOperations {
    List<String> layoutsForDeleteScanning;
    List<Operation> operations;
}
