/*
 * Signals that a spoke holding records is being joined for the first time with no initial sync
 * mode, and carries what a caller needs to choose one: the node names, the time of the last
 * successful sync, whether keys are developer-managed, and the modes allowed. The short
 * constructor allows every mode and passes on to the full one. The full constructor copies the
 * node names into its own list and clones the mode array. The getter clones the array again, so no
 * caller can change the stored modes through an array it holds.
 */
package com.nortetix.sync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A spoke that already holds records is synced for the first time, and no initial sync mode says
 * how its records are matched with those of the hub. The caller has to pick one of the valid
 * modes and sync again.
 */
public class InitialSyncModeUnspecifiedException extends Exception {
    @Nullable
    private final String bundleKey;
    private final List<String> initialSyncNodeNames;
    @Nullable
    private final Long lastSyncSuccessful;
    private final boolean developerManaged;
    private final InitialSyncMode[] validSyncModes;

    /**
     * Every initial sync mode is valid.
     */
    public InitialSyncModeUnspecifiedException(@Nullable String bundleKey, Collection<String> initialSyncNodeNames,
                                               @Nullable Long lastSyncSuccessful, boolean developerManaged) {
        // InitialSyncMode.values() returns a new array of every constant in declaration order, so
        // with this constructor every mode is offered.
        this(bundleKey, initialSyncNodeNames, lastSyncSuccessful, developerManaged, InitialSyncMode.values());
    }

    /**
     * @param bundleKey            key of the message in the sync resource bundle, or null
     * @param initialSyncNodeNames the nodes that hold records but have no initial sync mode
     * @param lastSyncSuccessful   time of the last successful sync of these nodes, or null if unknown
     * @param developerManaged     whether the primary keys are managed by the developer (UUIDs)
     * @param validSyncModes       the modes that can be picked for all of these nodes
     */
    public InitialSyncModeUnspecifiedException(@Nullable String bundleKey, Collection<String> initialSyncNodeNames,
                                               @Nullable Long lastSyncSuccessful, boolean developerManaged, InitialSyncMode[] validSyncModes) {
        // The node names appear in the message through the collection's toString, so a log line
        // shows which nodes blocked the sync.
        super("These nodes contain records, but it's an initial sync and there is no initial sync mode specified: " + initialSyncNodeNames);
        this.bundleKey = bundleKey;
        this.initialSyncNodeNames = new ArrayList<>(initialSyncNodeNames);
        this.lastSyncSuccessful = lastSyncSuccessful;
        this.developerManaged = developerManaged;
        this.validSyncModes = validSyncModes.clone();
    }

    public List<String> getInitialSyncNodeNames() {
        return initialSyncNodeNames;
    }

    @Nullable
    public Long getLastSyncSuccessful() {
        return lastSyncSuccessful;
    }

    public boolean isDeveloperManaged() {
        return developerManaged;
    }

    public InitialSyncMode[] getValidSyncModes() {
        return validSyncModes.clone();
    }
}
