/*
 * Collects write results and warnings from sync work, and lets several threads add to one batch
 * through its synchronized add methods. The first request for per-node data or a summary groups
 * the results by target node into OperationsForNode buckets, and that grouping is then cached.
 * Results added after the first grouping therefore do not appear in the per-node map or in the
 * summaries. aggregate builds a new batch by copying the results and warnings of several batches.
 */
package com.nortetix.sync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class OperationsBatch {
    private Collection<WriteResult> writeResults;
    private Map<Node, OperationsForNode> nodes;
    private Collection<DidNotWriteRecordException> warnings;

    /**
     * Keeps the given collections rather than copying them, and substitutes an empty list when
     * warnings is null.
     */
    OperationsBatch(Collection<WriteResult> writeResults, Collection<DidNotWriteRecordException> warnings) {
        // This check only runs when assertions are enabled; process checks for null again at
        // grouping time.
        assert !writeResults.contains(null);
        this.writeResults = writeResults;
        if (warnings == null) {
            warnings = Collections.emptyList();
        }

        this.warnings = warnings;
    }

    public OperationsBatch() {
        writeResults = new LinkedList<WriteResult>();
        warnings = new LinkedList<DidNotWriteRecordException>();
    }

    public synchronized void addWriteResults(List<WriteResult> writeResults) {
        assert !writeResults.contains(null);
        this.writeResults.addAll(writeResults);
    }

    public synchronized void addWarnings(List<DidNotWriteRecordException> warnings) {
        this.warnings.addAll(warnings);
    }

    /**
     * Returns the cached map itself, not a copy.
     */
    public Map<Node, OperationsForNode> getOperationsForNodes() {
        process();
        return nodes;
    }

    public Collection<DidNotWriteRecordException> getWarnings() {
        return warnings;
    }

    /**
     * Skips results whose isNodeChanged is false. The bucket for a node is created before the type
     * test, so a result of any other WriteResult subtype leaves its node with an empty bucket.
     */
    private synchronized void process() {
        if (nodes == null) {
            nodes = new HashMap<Node, OperationsForNode>();
            for (WriteResult eachResult : writeResults) {
                if (eachResult == null) {
                    throw new IllegalStateException("Somehow, writeResults contains null values");
                }

                if (!eachResult.isNodeChanged()) {
                    continue;
                }

                Node destNode = eachResult.getOperation().getTargetNode().getNode();
                OperationsForNode ofn = nodes.get(destNode);
                if (ofn == null) {
                    ofn = new OperationsForNode();
                    nodes.put(destNode, ofn);
                }
                if (eachResult instanceof InsertResult) {
                    ofn.getInserts().add((InsertResult) eachResult);
                } else if (eachResult instanceof UpdateResult) {
                    ofn.getUpdates().add((UpdateResult) eachResult);
                } else if (eachResult instanceof DeleteResult) {
                    ofn.getDeletions().add((DeleteResult) eachResult);
                }
            }
        }
    }

    public static OperationsBatch aggregate(final OperationsBatch... operationsBatches) {
        // The capacity is only a sizing hint; results keep the argument order of the batches.
        ArrayList<WriteResult> allOps = new ArrayList<WriteResult>(4096);
        LinkedList<DidNotWriteRecordException> allWarnings = new LinkedList<DidNotWriteRecordException>();
        for (OperationsBatch eachBatch : operationsBatches) {
            allOps.addAll(eachBatch.writeResults);
            allWarnings.addAll(eachBatch.warnings);
        }
        return new OperationsBatch(allOps, allWarnings);
    }

    public static OperationsBatch aggregate(final List<OperationsBatch> operationsBatches) {
        // Copies the list into an array and delegates to the varargs form.
        return OperationsBatch.aggregate(operationsBatches.toArray(new OperationsBatch[operationsBatches.size()]));
    }

    /**
     * Writes one line per node in HashMap iteration order, for example "N: 2 insertions, 0
     * updates, 1 deletions.".
     */
    public synchronized String getShortSummary() {
        process();
        if (nodes.size() == 0) {
            return "No changes were synced.";
        }
        StringBuilder result = new StringBuilder();
        String delim = "";
        for (Map.Entry<Node, OperationsForNode> entry : nodes.entrySet()) {
            OperationsForNode ofn = entry.getValue();
            result.append(delim);
            result.append(entry.getKey() + ": " + ofn.getInserts().size() + " insertions, " + ofn.getUpdates().size() + " updates, " + ofn.getDeletions().size() + " deletions.");
            delim = "\n";
        }
        return result.toString();
    }

    @SuppressWarnings({"SpellCheckingInspection"})
    public synchronized String getDetailSummary() {
        process();
        if (nodes.size() == 0) {
            return "No changes were synced.";
        }
        // The 1 MiB character cap is checked before each item, so the text can run past it by one
        // item plus the marker. For example, with 10 inserts and the cap exceeded before the
        // fourth, n is 3 and the marker reads "7 more".
        int maxSize = 1048576;
        StringBuilder result = new StringBuilder();
        String delim = "";
        for (Map.Entry<Node, OperationsForNode> entry : nodes.entrySet()) {
            Node node = entry.getKey();
            OperationsForNode ofn = entry.getValue();
            result.append(delim);
            result.append(ofn.getInserts().size() + " insertions for " + node);
            int n = 0;
            for (InsertResult insertResult : ofn.getInserts()) {
                if (result.length() > maxSize) {
                    int remainingItems = ofn.getInserts().size() - n;
                    result.append("[" + remainingItems + " more insert operations after this...]");
                    break;
                }
                // Writes the exception text in place of the record, so one unreadable record does
                // not abort the whole summary.
                try {
                    Object data = insertResult.getOperation().getData();
                    result.append("\n").append(data == null ? "No data" : node.getDataDescription(data));
                } catch (Exception e) {
                    result.append(e.toString());
                }
                n++;
            }
            result.append("\n\n" + ofn.getUpdates().size() + " updates for " + node);
            n = 0;
            for (UpdateResult updateResult : ofn.getUpdates()) {
                if (result.length() > maxSize) {
                    int remainingItems = ofn.getUpdates().size() - n;
                    result.append("[" + remainingItems + " more update operations after this...]");
                    break;
                }
                try {
                    Object data = updateResult.getOperation().getData();
                    result.append("\n").append(data == null ? "No data" : node.getDataDescription(data));
                } catch (Exception e) {
                    result.append(e.toString());
                }
                n++;
            }
            result.append("\n\n" + ofn.getDeletions().size() + " deleted ids for " + node);
            n = 0;
            for (DeleteResult deleteResult : ofn.getDeletions()) {
                if (result.length() > maxSize) {
                    int remainingItems = ofn.getDeletions().size() - n;
                    result.append("[" + remainingItems + " more delete operations after this...]");
                    break;
                }
                try {
                    // A deletion that carries a write exception prints nothing but still counts
                    // toward n and the header total.
                    if (deleteResult.getWriteRecordException() == null) {
                        result.append("\n").append(deleteResult.getNodeId());
                    }
                } catch (Exception e) {
                    result.append(e.toString());
                }
                n++;
            }
            delim = "\n";
        }
        return result.toString();
    }
}
