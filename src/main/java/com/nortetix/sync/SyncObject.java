package com.nortetix.sync;

import com.nortetix.model.InvalidDataException;
import com.nortetix.shared.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Objects;
import java.util.logging.Logger;

/***
 * Represents a single object to be synchronized (and its metadata).
 */
public class SyncObject {

    private final static Logger log = Logger.getLogger(SyncObject.class.getName() );

    /** The node ID (primary key) of the record.
     */
    private final String nodeID;

    /** An etag, or HTTP entity tag, identifying this version of the record.
     */
    private final String etag;
    /** A sequential modification number.
     */
    private final long modcount;

    /** The time at which the object was modified.
     */
    private final long modificationTimestamp;

    /** A hint to SyncEngine as to the order in which records of this object type are processed.
     */
    private final long insertOrder;

    /** The creation time.
     */
    private final long creationTimestamp;
    /** The data to be synchronized. This may be null.
     */
    private Object data;

    /**
     * @param data data
     * @param modificationTimestamp modificationTimestamp
     * @param creationTimestamp creationTimestamp
     * @param nodeID nodeID
     * @param etag etag
     * @param modcount modcount
     * @param insertOrder insertOrder */
    @SuppressWarnings("ConstantConditions")
    public SyncObject(final Object data, long modificationTimestamp, long creationTimestamp, final String nodeID, final String etag, final long modcount, final long insertOrder)  {
        // A null data value is accepted and only logged at the finest level, so callers of getData
        // must handle null.
        this.data = data;
        if (data == null) {
            log.finest("SyncObject created with null data");
        }
        this.modificationTimestamp = modificationTimestamp;
        this.creationTimestamp = creationTimestamp;
        this.nodeID = nodeID;
        this.modcount = modcount;
        this.etag = etag;
        this.insertOrder = insertOrder;
    }

    /**
     * @return the node ID (primary key) assigned to the data
     * @see #SyncObject(Object, long, long, String, String, long, long)
     */
    public String getNodeID() {
        return nodeID;
    }

    public long getModcount() {
        return modcount;
    }

    /**
     * @return etag, or HTTP entity tag.
     * @see #SyncObject(Object, long, long, String, String, long, long)
     */
    public String getEtag() {
        return etag;
    }

    /** Returns the insert order. See this param of the constructor for more info.
     * @return insert order
     * @see #SyncObject(Object, long, long, String, String, long, long) */
    public long getInsertOrder() { return insertOrder; }

    /**
     * @return the data to be synchronized, possibly null
     * @see #SyncObject(Object, long, long, String, String, long, long)
     */
    public Object getData() {
        return data;
    }

    /**
     * @param data data */
    public void setData(Object data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // A new SimpleDateFormat is built on every call, and the long is formatted as epoch
        // milliseconds in the default time zone.
        return "SyncObject{" +
                "nodeID='" + nodeID + '\'' +
                ", etag='" + etag + '\'' +
                ", insertOrder='" + insertOrder + '\'' +
                ", modstamp='" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(modificationTimestamp) + '\'' +
                '}';
    }

    /**
     * Equivalent to getModificationTimestamp(true).
     * @return modificationTimestamp
     * @see #getModificationTimestamp(boolean)
     */
    public long getModificationTimestamp() {
        return getModificationTimestamp(true);
    }

    /**
     * @param adjustedForClock whether the timestamp should be adjusted for clock drift
     * @return the modification timestamp
     */
    public long getModificationTimestamp(boolean adjustedForClock) {
        // The stored timestamp is returned regardless of adjustedForClock.
        return modificationTimestamp;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    /**
     * Rejects an empty node ID, and one longer than the limit set by the hsqlPkSize system
     * property, or longer than 255 characters when that property is unset.
     */
    void validate(Node node) throws InvalidDataException {
        if (StringUtils.isEmpty(getNodeID())) {
            // The node's data description is only asked for when there is data, so a null record
            // still gets a message.
            final String description = getData() == null ? "No data" : node.getDataDescription(getData());
            throw new InvalidDataException("A record from " + node + " has an empty primary key. Cannot sync until this is fixed. Record data: " + description, this, "nodeID", null);
        }
        // A non-numeric hsqlPkSize value makes Integer.parseInt throw NumberFormatException here
        // instead of InvalidDataException.
        if ( (System.getProperty("hsqlPkSize") == null) ? getNodeID().length() > 255 : getNodeID().length() > Integer.parseInt(System.getProperty("hsqlPkSize")) ){
            throw new InvalidDataException("Node IDs (primary key) cannot exceed 100 characters. Invalid key: '" + getNodeID() + '\'', this, "nodeID", getNodeID());
        }
    }

    /**
     * Returns a copy of this object with the given modification timestamp and no creation timestamp.
     * @return a copy of this object with the new timestamp
     */
    public SyncObject changeTimestamp(long timestamp) {
        // A creation timestamp of -1 marks it as absent. The same data reference is passed on, so
        // the copy and this object share the data.
        return new SyncObject(this.data, timestamp, -1, this.nodeID, this.etag, modcount, insertOrder);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SyncObject that = (SyncObject) o;

        boolean dataEquals;
        // Arrays are compared element by element, because Object[] equality is identity. This only
        // applies when both sides are Object[]; any other type uses its own equals.
        if (this.data instanceof Object[] && that.data instanceof Object[]) {
            dataEquals = Arrays.equals((Object[])this.data, (Object[]) that.data);
        } else {
            dataEquals = Objects.equals(this.data, that.data);
        }
        // Modcount is not compared, so two objects that differ only in modcount are equal.
        return modificationTimestamp == that.modificationTimestamp && insertOrder == that.insertOrder && creationTimestamp == that.creationTimestamp && Objects.equals(nodeID, that.nodeID) && dataEquals && Objects.equals(etag, that.etag);
    }

    @Override
    public int hashCode() {
        // Data is left out of the hash, so arrays with equal contents still hash alike. Every
        // field hashed here is also compared in equals.
        return Objects.hash(nodeID, etag, modificationTimestamp, insertOrder, creationTimestamp);
    }


}
