package com.nortetix.sync;

import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a node taking part in synchronization.
 */
public interface Node extends AutoCloseable {
    /**
     * Amount of overlap applied when fetching modifications, so that records
     * missed by an earlier fetch are picked up again.
     */
    int getFetchOverlapTime();

    /**
     * Gets changes made to the node since a particular modification count.
     *
     * @param modcount         Only objects modified after this modcount are returned
     * @param nodeID           When non-blank, only return the record with the given node ID
     * @param includeData      Whether to load SyncObject#getData()
     * @param forReceiver      Whether the stream will be sent to a counterpart node
     * @param includeAllFields Whether fields that would normally be skipped should be included
     */
    SyncObjectStream getModificationsSince(long modcount, String nodeID, boolean includeData,
                                                   boolean forReceiver, boolean includeAllFields) throws DatabaseException, AbortException;

    /**
     * Fills in the SyncObject for each node ID key of the given map, optionally
     * loading the data and filtering out objects that aren't active.
     */
    void getSyncObjects(
            @NotNull LinkedHashMap<String, SyncObject> syncObjectsByNodeId,
            final boolean requireData,
            final boolean checkIsActive) throws DatabaseException, AbortException, UnsupportedOperationException;

    /**
     * Upper limits on batch size for insert, update and delete calls.
     */
    int getMaxBatchInsertSize();

    int getMaxBatchUpdateSize();

    int getMaxBatchDeleteSize();

    /** Maximum number of node IDs to pass to a single getSyncObjects call. */
    int getMaxGetSyncObjectsSize();

    /**
     * Results are reported through the callback rather than returned.
     */
    void insert(@NotNull List<WriteOperation> records,
                @NotNull OperationCallback callback, boolean enableArrayErrorRecovery)
            throws AbortException, UnsupportedOperationException;

    void update(@NotNull List<WriteOperation> records,
                WritebackMode writebackMode, @NotNull OperationCallback callback) throws AbortException,
            UnsupportedOperationException;

    void delete(@NotNull List<DeleteOperation> operations, @NotNull OperationCallback callback)
            throws AbortException, UnsupportedOperationException;

    /**
     * NodeAdaptor's default does nothing and returns null.
     */
    String updateSyncTimestamp();

    @Override
    String toString();

    /**
     * HubWinsConflictResolver uses hub sources to pick conflict winners.
     */
    boolean isHub();

    @NotNull
    String getName();

    /**
     * Returns an identifier for this node; defaults to getName().
     */
    @Nullable
    default String getNodeIdentifier() {
        // Falls back to getName(), which is not null, although overrides may return null.
        return getName();
    }

    String getDataDescription(@NotNull Object data);

    /**
     * Nodes that do not support removing every record may throw UnsupportedOperationException.
     */
    void deleteAll() throws UnsupportedOperationException, AbortException;

    @NotNull
    Database getDatabase();

    /**
     * Loads the data of any change events whose SyncObject has no data yet.
     */
    void loadEventData(Collection<SyncChangeEvent> changeEvents, @Nullable NodeGroup nodeGroup,
                       @NotNull HsqlSyncJoin syncJoin, boolean isSkippingFieldsAllowed) throws DatabaseException, AbortException;

    /**
     * Returns true if this node uses a UUID to store IDs
     */
    boolean isUUID();

    /**
     * Returns false if the table/collection has any rows/docs
     */
    boolean isEmpty();

    /**
     * Narrows AutoCloseable.close() so that only IOException can be thrown.
     */
    @Override
    void close() throws IOException;

    /**
     * Allows the Node to free whatever resources were used to store the given data object.
     */
    void free(@Nullable Object data);

    /**
     * Generates a hash of the given data object.
     */
    String hashForDataObject(@NotNull Object data, boolean includeField, String leadingIdentifier,
                             boolean collectionHashes);

    /**
     * Whether reconciliation etags for this node require the object data; false by default.
     */
    default boolean reconciliationEtagRequiresData() {
        return false;
    }

    /**
     * Returns true if the data has fields which were not written; false by default.
     */
    default boolean hasUnwrittenFields(@NotNull Object data) {
        return false;
    }

    /**
     * Returns data to write to this node to correct it against its counterparts,
     * or null if no correction is needed.
     */
    @Nullable
    default Object correctionFor(@NotNull Object ownData, @NotNull List<Object> counterpartData,
                                 @NotNull List<Node> counterpartNodes,
                                 @NotNull NodeConfiguration whichNodes) {
        // By default null is returned, meaning no correction is written.
        return null;
    }

    /**
     * By default false is returned for any pair of modcounts.
     */
    default boolean isOnlyChangeSince(long modcountBefore, long modcountAfter) {
        return false;
    }

    /**
     * An overload for correctionFor which also passes the set of fields to consider.
     */
    @Nullable
    default Object correctionFor(@NotNull Object ownData, @NotNull List<Object> counterpartData,
                                 @NotNull List<Node> counterpartNodes, @NotNull NodeConfiguration whichNodes,
                                 @NotNull Set<String> fields) {
        // This default does not delegate to the four-argument overload, so nodes that correct data
        // must override both.
        return null;
    }
}
