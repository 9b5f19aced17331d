/*
 * Base class for Admin API requests. Subclasses implement _execute against an AdminClient.
 * completionFuture turns a yes/no completion check into a CompletableFuture by polling it on a
 * background thread until the check returns true, fails or the future is cancelled. Cancelling the
 * future with interruption also interrupts that thread.
 */
package com.nortetix.fmapi;

import com.nortetix.function.SupplierThrowable;
import com.nortetix.shared.Retry;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

abstract class AdminAPIRequest<T> extends ApiRequest<T, AdminClient> {
    private static final Logger log = Logger.getLogger(AdminAPIRequest.class.getName());
    /**
     * Holds the thread started by the latest completionFuture call, which the future's cancel
     * override reads. A second call on the same request replaces it.
     */
    Thread waitForCompletionThread = null;

    @Override
    protected abstract ExecuteResult<T> _execute(AdminClient adminClient) throws IOException;

    protected CompletableFuture<Void> completionFuture(SupplierThrowable<Boolean> isComplete) {
        CompletableFuture<Void> result = new CompletableFuture<>() {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                log.warning("CompletableFuture canceled while waiting for " + this + " to complete on FileMaker Server");
                boolean cancelled = super.cancel(mayInterruptIfRunning);
                // The thread is interrupted only when interruption is allowed. Otherwise it keeps
                // polling until its next check of isCancelled().
                if (mayInterruptIfRunning && waitForCompletionThread != null) {
                    log.info("Interrupting thread " + waitForCompletionThread);
                    waitForCompletionThread.interrupt();
                }
                return cancelled;
            }
        };
        String msg = "Wait for FileMaker Admin API operation to complete";
        waitForCompletionThread = new Thread(msg) {
            @Override
            public void run() {
                try {
                    while (!result.isCancelled()) {
                        // Each polling round runs the check through Retry with IOException as the
                        // retried type. A DataAPIException whose isRetry() is false is rethrown,
                        // which ends polling with that exception. Other exceptions are let through
                        // for Retry to handle.
                        boolean finished = new Retry(msg) {
                            @Override
                            protected void shouldRetry(@NotNull Exception e) throws Exception {
                                if (e instanceof DataAPIException dataAPIException) {
                                    if (!dataAPIException.isRetry()) {
                                        throw e;
                                    }
                                }
                            }
                        }.doTask(5, 1000, IOException.class, (whichAttempt, maxAttempts) -> isComplete.getThrowable());
                        if (finished) {
                            result.complete(null);
                            return;
                        }
                        // A false result waits one second before the next round, so an unfinished
                        // operation is checked about once per second.
                        Thread.sleep(1000);
                    }
                } catch (Throwable t) {
                    // Any failure, including an interrupt during the sleep, completes the future
                    // exceptionally. If the future was already cancelled, this has no effect.
                    result.completeExceptionally(t);
                }
            }
        };
        waitForCompletionThread.start();
        return result;
    }
}
