/*
 * Retry loop with a fixed delay. doTask runs the task; on an exception of the retryOn class it
 * asks shouldRetry, logs, sleeps and tries again until maxAttempts is reached. Exceptions are
 * rethrown unwrapped through sneakyThrow, so the caller sees exactly what the task threw.
 */
package com.nortetix.shared;

import com.nortetix.core.ExceptionCoreUtils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Runs a task up to a number of attempts, waiting between attempts. Only exceptions of the class handed to
 * {@link #doTask} are retried, and only those that {@link #shouldRetry(Exception)} lets through; anything else, or
 * the exception of the last attempt, is thrown to the caller.
 */
public class Retry {

    private static final Logger log = Logger.getLogger(Retry.class.getName());

    @FunctionalInterface
    public interface Task<T, X extends Exception> {
        /**
         * @param whichAttempt 1 for the first attempt
         * @param maxAttempts  the number of attempts allowed
         */
        T run(int whichAttempt, int maxAttempts) throws X;
    }

    private final @Nullable String description;

    public Retry() {
        this(null);
    }

    public Retry(@Nullable String description) {
        this.description = description;
    }

    /**
     * Called with each exception of the retried class before another attempt. Returning lets the task run again;
     * throwing (usually {@code e} itself) ends the retries with that exception. By default every such exception is
     * retried.
     */
    protected void shouldRetry(@NotNull Exception e) throws Exception {
    }

    /**
     * @param maxAttempts number of attempts, at least 1
     * @param delayMillis wait between attempts
     * @param retryOn     exceptions of this class (and subclasses) are retried
     */
    public <T, E extends Exception, X extends Exception> T doTask(int maxAttempts, long delayMillis, Class<E> retryOn,
            Task<T, X> task) throws E, X {
        // The loop has no end condition; it ends only by returning a result or throwing.
        for (int attempt = 1; ; attempt++) {
            try {
                return task.run(attempt, maxAttempts);
            } catch (Exception e) {
                // Example with maxAttempts 3 and retryOn IOException: failures on attempts 1 and 2
                // are retried, and the failure on attempt 3 is thrown. A maxAttempts of 0 or less
                // still runs the task once and throws its first failure.
                if (!retryOn.isInstance(e) || attempt >= maxAttempts) {
                    throw sneakyThrow(e);
                }
                try {
                    shouldRetry(e);
                } catch (Exception stop) {
                    throw sneakyThrow(stop);
                }
                log.log(Level.INFO, (description == null ? "Task" : description) + " failed on attempt " + attempt + " of " + maxAttempts
                        + "; retrying in " + delayMillis + " ms: " + e);
                try {
                    Thread.sleep(delayMillis);
                } catch (InterruptedException ie) {
                    // The interrupt flag is restored, and the task's own exception is thrown
                    // rather than the InterruptedException.
                    Thread.currentThread().interrupt();
                    throw sneakyThrow(e);
                }
            }
        }
    }

    /**
     * Throws an exception the task (or shouldRetry) threw, unchanged. Such exceptions are of the types doTask
     * declares, except for whatever a subclass's shouldRetry chooses to throw.
     */
    @SuppressWarnings("unchecked")
    private static <Z extends Exception> RuntimeException sneakyThrow(Exception e) throws Z {
        // RuntimeExceptions are thrown directly, and checked ones pass through the erased
        // unchecked cast untouched. The RuntimeException return type only lets callers write throw
        // sneakyThrow(e); the method never returns.
        if (e instanceof RuntimeException) {
            throw (RuntimeException) e;
        }
        throw (Z) e;
    }
}
