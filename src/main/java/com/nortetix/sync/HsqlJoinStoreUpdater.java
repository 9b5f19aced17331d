package com.nortetix.sync;

import com.nortetix.core.AppSettings;
import com.nortetix.shared.Arg;
import com.nortetix.shared.ArgsParser;
import com.nortetix.shared.DebugTimer;

import java.io.File;

/** Command-line utility which opens and closes the HSQL JoinStore in the given data directory. */
public class HsqlJoinStoreUpdater {
    @Arg
    public static String pathToDataDir;

    public static void main(String[] args) {
        // Parsing fills the @Arg field pathToDataDir, which must be set before the store is
        // opened.
        new ArgsParser().parse(HsqlJoinStoreUpdater.class, args);
        AppSettings.init();
        try (DebugTimer dt = new DebugTimer("Validating HsqlJoinStore")) {
            // Opening and immediately closing the store is the whole job; the timer covers both
            // steps.
            new HsqlJoinStore(new File(pathToDataDir), "mirrorsync").close();
        }
    }
}
