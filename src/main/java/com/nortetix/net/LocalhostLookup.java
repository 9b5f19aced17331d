/*
 * Looks up this host's fully qualified name, logging a warning and returning null instead of
 * throwing when the local host cannot be resolved.
 */
package com.nortetix.net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

public final class LocalhostLookup {

    private static final Logger log = Logger.getLogger(LocalhostLookup.class.getName());

    private LocalhostLookup() { }

    /**
     * The fully qualified name of this host, or null if it cannot be found.
     */
    @Nullable
    public static String getLocalhostName() {
        try {
            // The canonical name needs a reverse lookup; when that fails, Java returns the address
            // as text rather than throwing.
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException e) {
            log.log(Level.WARNING, "Could not look up the name of this host", e);
            return null;
        }
    }
}
