/*
 * Walks the records of a node as RecordInfo values, each a node ID and its insert order or null.
 * Callers ask hasNext before next, can check isNextItemBuffered to tell whether next will call the
 * database, and must call close when done, though close does nothing unless an implementation
 * overrides it.
 */
package com.nortetix.sync;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * Walks the primary keys of all records in a node, for example to find records deleted from it.
 * It must be closed when done.
 */
public interface NodeIdIterator {

    /**
     * @return true if the records come newest first, so that their insert order goes down.
     */
    boolean isReverseCreationOrder();

    /**
     * @return true if the next record is already read, so that {@link #next()} needs no call to
     * the database.
     */
    boolean isNextItemBuffered() throws DatabaseException;

    /**
     * Can also throw AbortException, so a long walk can be stopped midway; next declares only
     * DatabaseException.
     */
    boolean hasNext() throws DatabaseException, AbortException;

    RecordInfo next() throws DatabaseException;

    /**
     * @return the number of records, or null if it is not known.
     */
    @Nullable
    Long getCount();

    /**
     * Releases what the iterator holds open; does nothing by default.
     */
    default void close() {
    }

    /**
     * The primary key of one record, and its insert order in the node if the node has one.
     */
    final class RecordInfo {
        public final String nodeId;
        @Nullable
        public final Long insertOrder;

        public RecordInfo(String nodeId, @Nullable Long insertOrder) {
            this.nodeId = nodeId;
            this.insertOrder = insertOrder;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            RecordInfo that = (RecordInfo) o;
            // Objects.equals lets two keys without an insert order, both null, count as equal.
            return Objects.equals(nodeId, that.nodeId) && Objects.equals(insertOrder, that.insertOrder);
        }

        @Override
        public int hashCode() {
            return Objects.hash(nodeId, insertOrder);
        }

        @Override
        public String toString() {
            // A key "a1" with insert order 7 prints as "a1 (7)"; with null it prints as "a1".
            return nodeId + (insertOrder == null ? "" : " (" + insertOrder + ")");
        }
    }
}
