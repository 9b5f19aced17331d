/*
 * Gives each sync direction two fixed flags, readable and writeable, set once by the constructor
 * and returned by the getters. writeOnlyStrict carries the same flags as readWrite, so code that
 * must tell those two apart has to compare the constant itself.
 */
package com.nortetix.sync;

/**
 * Which way changes flow for a node: whether changes are read from it, and whether changes are
 * written to it.
 */
public enum SyncDirection {
    /** Changes are read from the node and written to it. */
    readWrite(true, true),
    /** Changes are read from the node, nothing is written to it. */
    readOnly(true, false),
    /**
     * Changes are written to the node. Its own changes are read, but only inserts are synced;
     * updates and deletes made there are undone.
     */
    writeOnlyStrict(true, true),
    /** Changes are written to the node; its own changes are not read. */
    writeOnlyRelaxed(false, true),
    /** The node is neither read nor written. */
    noSync(false, false);

    /**
     * False for writeOnlyRelaxed and noSync, the only directions whose own changes are not read.
     */
    private final boolean readable;
    private final boolean writeable;

    SyncDirection(boolean readable, boolean writeable) {
        this.readable = readable;
        this.writeable = writeable;
    }

    /**
     * @return whether changes are read from a node with this direction.
     */
    public boolean isReadable() {
        return readable;
    }

    /**
     * @return whether changes are written to a node with this direction.
     */
    public boolean isWriteable() {
        return writeable;
    }
}
