/*
 * Holds a shared uncaught-exception handler that writes the thread name and the full stack trace
 * to the logger at SEVERE.
 */
package com.nortetix.shared;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class ExceptionUtils {

    private static final Logger log = Logger.getLogger(ExceptionUtils.class.getName());

    /** Logs an exception that ended a thread, at SEVERE. */
    public static final Thread.UncaughtExceptionHandler defaultExceptionHandler =
            (thread, e) -> log.log(Level.SEVERE, "Uncaught exception on thread " + thread.getName(), e);

    private ExceptionUtils() { }
}
