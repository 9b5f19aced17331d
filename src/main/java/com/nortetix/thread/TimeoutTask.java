/*
 * Bounds the running time of a single task by giving each call its own single-thread executor. The
 * task runs on a thread from MyThreadFactory, named after the description, while the calling
 * thread waits with a limit. Both a timeout and an interrupt cancel the future with interruption.
 * The executor is shut down on every path, so its thread can end once the task stops.
 */
package com.nortetix.thread;

import com.nortetix.core.ExceptionCoreUtils;
import com.nortetix.function.SupplierThrowable;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

/**
 * Runs a task on its own thread and gives up on it after a time limit.
 */
public class TimeoutTask {

    private static final Logger log = Logger.getLogger(TimeoutTask.class.getName());

    /**
     * Runs {@code task} and returns its result, or throws what it threw. If it has not finished after
     * {@code timeoutMillis}, its thread is interrupted and a TimeoutException is thrown. If the calling thread is
     * interrupted while waiting, the task is interrupted too and InterruptedException is thrown.
     */
    public <T> T doWithTimeout(@NotNull SupplierThrowable<T> task, long timeoutMillis, String description) throws TimeoutException, Exception {
        // Because each call gets its own executor, a hung task never delays a later call; the true
        // flag is passed to MyThreadFactory as it is.
        ExecutorService executor = Executors.newSingleThreadExecutor(new MyThreadFactory("Timeout task: " + description, true));
        try {
            // The method reference fits Callable, so checked exceptions from the task arrive
            // wrapped in ExecutionException.
            Future<T> future = executor.submit(task::getThrowable);
            try {
                return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                // Cancelling interrupts the worker thread; a task that ignores interrupts keeps
                // running after this method has thrown.
                future.cancel(true);
                log.warning("'" + description + "' did not finish within " + timeoutMillis + " ms; interrupted it");
                throw new TimeoutException("'" + description + "' did not finish within " + timeoutMillis + " ms");
            } catch (InterruptedException e) {
                future.cancel(true);
                throw e;
            } catch (ExecutionException e) {
                // Exception.class admits any checked cause, so the task's own exception is thrown
                // as itself.
                throw ExceptionCoreUtils.rethrowTypeSafeException(e, true, true, Exception.class);
            }
        } finally {
            // shutdown stops the executor from taking more tasks and lets its thread finish; the
            // task was already cancelled where needed.
            executor.shutdown();
        }
    }
}
