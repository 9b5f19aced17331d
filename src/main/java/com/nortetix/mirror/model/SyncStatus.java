/*
 * Holds a sync's status text for the administrator in a volatile field, so text set by the running
 * sync is seen by other threads that read it.
 */
package com.nortetix.mirror.model;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * The status of a sync, as text for the administrator. It is updated while the sync runs and
 * may be read from other threads.
 */
public class SyncStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    @Nullable
    private volatile String text;

    @Nullable
    public String getText() {
        return text;
    }

    public void setText(@Nullable String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return "SyncStatus{" + text + '}';
    }
}
