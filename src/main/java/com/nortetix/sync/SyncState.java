/*
 * Immutable, serializable record of one node's sync state: node ID, sync ID, etag, modification
 * count and stamp, and whether the record exists on the hub and on the spoke. The constructor
 * normalizes its nullable inputs so the etag is never null and the other values are primitives,
 * and setModCount returns a changed copy rather than altering this one. equals and hashCode both
 * cover all seven fields.
 */
package com.nortetix.sync;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents a piece of merged syncState data.
 */
public final class SyncState implements Serializable {

    /**
     * A mismatch between this value and that of a serialized form makes deserialization fail, so
     * it must change when the field layout changes incompatibly.
     */
    private static final long serialVersionUID = 3L;
    private final static Logger log = Logger.getLogger(SyncState.class.getName() );

    private final String nodeId;
    private final long syncId;
    @NotNull
    private final String etag;
    private final long modCount;
    private final long modstamp;

    /**
     * @param nodeId SyncState nodeId
     * @param syncId SyncState syncId
     * @param etag SyncState etag
     * @param modCount SyncState modcount
     * @param modstamp SyncState modificationTimestamp
     */

    public SyncState(final String nodeId, final long syncId, String etag, final long modCount, @Nullable Long modstamp, @Nullable Boolean existsOnHub, @Nullable Boolean existsOnSpoke) {
        this.existsOnHub = existsOnHub == null || existsOnHub;
        this.existsOnSpoke = existsOnSpoke != null && existsOnSpoke;
        // A null etag is replaced with a random UUID so the NotNull field holds; the
        // IllegalArgumentException is only logged to record a stack trace and is never thrown.
        if (etag == null) {
            etag = UUID.randomUUID().toString();
            log.log(Level.SEVERE, "Substituted random value (" + etag + ") for null etag. This shouldn't happen!",
                    new IllegalArgumentException("sourceETag must not be null (nodeId " + nodeId + ", syncId " + syncId + ")"));
        }
        this.nodeId = nodeId;
        this.syncId = syncId;
        this.etag = etag;
        this.modCount = modCount;
        // A null modstamp is stored as -1, which getModificationTimestamp then returns.
        this.modstamp = modstamp == null ? -1 : modstamp;
    }

    /**
     * A null existsOnHub is treated as true, a null existsOnSpoke as false.
     */
    private final boolean existsOnHub;
    private final boolean existsOnSpoke;

    @Override
    public String toString() {
        return "SyncState{" +
                "nodeId='" + nodeId + '\'' +
                ", syncId='" + syncId + '\'' +
                ", modstamp='" + this.modstamp + '\'' +
                ", sourceETag='" + this.etag + '\'' +
                '}';
    }

    public String getNodeId() {
        return nodeId;
    }

    public long getSyncId() {
        return syncId;
    }

    @NotNull
    public String getEtag() {
        return etag;
    }

    public boolean isExistsOnHub() {
        return existsOnHub;
    }

    public boolean isExistsOnSpoke() {
        return existsOnSpoke;
    }

    public long getModificationTimestamp() {
        return modstamp;
    }

    public long getModCount() {
        return modCount;
    }

    /**
     * Nothing is mutated here: a new SyncState is built with the same fields and the given count,
     * so callers must use the returned value.
     */
    public SyncState setModCount(long count) {
        return new SyncState(nodeId, syncId, etag, count, modstamp, existsOnHub, existsOnSpoke);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SyncState syncState = (SyncState) o;
        return syncId == syncState.syncId && modCount == syncState.modCount && modstamp == syncState.modstamp && (existsOnHub == syncState.existsOnHub) && (existsOnSpoke == syncState.existsOnSpoke) && Objects.equals(nodeId, syncState.nodeId) && Objects.equals(etag, syncState.etag);
    }

    @Override
    public int hashCode() {
        return Objects.hash(nodeId, syncId, etag, modCount, modstamp, existsOnHub, existsOnSpoke);
    }
}
