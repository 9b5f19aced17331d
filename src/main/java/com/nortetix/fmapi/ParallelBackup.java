package com.nortetix.fmapi;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Holds one flag, which Jackson binds from the parallelBackupEnabled JSON property through the
 * constructor.
 */
public class ParallelBackup {
    /**
     * Package-private and not final, so code in this package can read and change it.
     */
    boolean enabled;

    public ParallelBackup(@JsonProperty("parallelBackupEnabled") boolean enabled) {
        this.enabled = enabled;
    }
}
