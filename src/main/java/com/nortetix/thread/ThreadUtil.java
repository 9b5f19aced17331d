/*
 * Helpers for waiting on futures, running a supplier so that cancellation reaches it, taking locks
 * with timed logging, and pausing threads. The getInterruptible overloads all wait with Future.get
 * and differ only in which classes of cause ExceptionCoreUtils may let through as checked
 * exceptions. getUninterruptible instead keeps waiting through interrupts. supplyAsync links a
 * CompletableFuture to a FutureTask so that cancelling one reaches the worker. obtainLock and
 * releaseLock are used in pairs around guarded code, and the sleep methods set intended pauses
 * apart from debug ones by log level.
 */
package com.nortetix.thread;

import com.nortetix.core.ExceptionCoreUtils;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public final class ThreadUtil {

    private static final Logger log = Logger.getLogger(ThreadUtil.class.getName());

    private ThreadUtil() { }

    /**
     * Waits for {@code future}. A failure of the task is thrown as its cause: as the given class when it is one,
     * otherwise unchecked (checked causes inside a NestedException).
     *
     * @throws InterruptedException if this thread is interrupted while waiting
     */
    public static <T> T getInterruptible(@NotNull Future<T> future) throws InterruptedException {
        try {
            return future.get();
        } catch (ExecutionException e) {
            // InterruptedException is not caught, so it reaches the caller as declared; only the
            // task's own failure is converted. The throw in front of the call tells the compiler
            // that this catch never falls through.
            throw ExceptionCoreUtils.rethrowUnchecked(e);
        }
    }

    /**
     * Same wait as the one-argument form, with c1 passed on as the class a cause may keep; the two
     * true flags are passed unchanged by every overload.
     */
    public static <T, E1 extends Exception> T getInterruptible(@NotNull Future<T> future, Class<E1> c1) throws InterruptedException, E1 {
        try {
            return future.get();
        } catch (ExecutionException e) {
            throw ExceptionCoreUtils.rethrowTypeSafeException(e, true, true, c1);
        }
    }

    /**
     * Two allowed cause classes, passed in the order given.
     */
    public static <T, E1 extends Exception, E2 extends Exception> T getInterruptible(@NotNull Future<T> future, Class<E1> c1,
            Class<E2> c2) throws InterruptedException, E1, E2 {
        try {
            return future.get();
        } catch (ExecutionException e) {
            throw ExceptionCoreUtils.rethrowTypeSafeException(e, true, true, c1, c2);
        }
    }

    /**
     * Three allowed cause classes, the most that any overload takes.
     */
    public static <T, E1 extends Exception, E2 extends Exception, E3 extends Exception> T getInterruptible(@NotNull Future<T> future,
            Class<E1> c1, Class<E2> c2, Class<E3> c3) throws InterruptedException, E1, E2, E3 {
        try {
            return future.get();
        } catch (ExecutionException e) {
            throw ExceptionCoreUtils.rethrowTypeSafeException(e, true, true, c1, c2, c3);
        }
    }

    /**
     * Waits for {@code future} even when this thread is interrupted meanwhile; the interrupt is kept and the thread's
     * interrupt flag set again once the result is there.
     */
    public static <T> T getUninterruptible(@NotNull Future<T> future) throws ExecutionException {
        // Set at most once and acted on after the loop; setting the flag again inside the loop
        // would make the next get throw at once and spin.
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    // ExecutionException and an unchecked CancellationException pass straight out;
                    // only interrupts are retried.
                    return future.get();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) {
                // The finally block runs on every exit, including a thrown ExecutionException, so
                // a swallowed interrupt is never lost.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Like CompletableFuture.supplyAsync, except that canceling the returned future with
     * {@code cancel(true)} interrupts the thread running the supplier.
     */
    public static <T> CompletableFuture<T> supplyAsync(@NotNull Supplier<T> supplier, @NotNull Executor executor) {
        // A one-slot array lets the anonymous subclass reach a task that can only be built after
        // result exists, because the task's body refers to result. The slot is filled before
        // execute, and result reaches callers only when this method returns, so cancel never sees
        // an empty slot.
        final FutureTask<?>[] task = new FutureTask<?>[1];
        CompletableFuture<T> result = new CompletableFuture<>() {
            @Override
            public boolean cancel(boolean mayInterruptIfRunning) {
                // The future is cancelled first, so that state is what callers see. Cancelling the
                // task then interrupts the worker if asked and if the task is running; if the task
                // is still queued, it never starts.
                boolean canceled = super.cancel(mayInterruptIfRunning);
                task[0].cancel(mayInterruptIfRunning);
                return canceled;
            }
        };
        task[0] = new FutureTask<Void>(() -> {
            try {
                // If result was already cancelled, complete does nothing and the late value is
                // dropped.
                result.complete(supplier.get());
            } catch (CompletionException e) {
                // A CompletionException is passed on as it is, to avoid wrapping it twice. Any
                // other throwable, Errors included, is wrapped, so join throws a
                // CompletionException whose cause is the original.
                result.completeExceptionally(e);
            } catch (Throwable t) {
                result.completeExceptionally(new CompletionException(t));
            }
        }, null);
        // If the executor rejects the task, execute throws and the caller gets that exception
        // instead of a future.
        executor.execute(task[0]);
        return result;
    }

    /**
     * Takes {@code lock}, waiting interruptibly, and logs when that takes more than a second.
     */
    public static void obtainLock(@NotNull Lock lock, String lockDescription) throws InterruptedException {
        // Fast path: an uncontended lock is taken without timing and with only a FINEST line.
        if (lock.tryLock()) {
            log.finest("Obtained " + lockDescription);
            return;
        }
        long start = System.currentTimeMillis();
        log.fine("Waiting for " + lockDescription + " on thread " + Thread.currentThread().getName());
        // If the thread is interrupted here, the lock is not held and nothing more is logged.
        lock.lockInterruptibly();
        long waited = System.currentTimeMillis() - start;
        // Example: a wait of 1500 ms logs at INFO; a wait of 1000 ms or less logs at FINE.
        log.log(waited > 1000 ? Level.INFO : Level.FINE, "Obtained " + lockDescription + " after waiting " + waited + " ms");
    }

    public static void releaseLock(@NotNull Lock lock, String lockDescription) {
        // Must be called by the thread that took the lock in obtainLock, normally from a finally
        // block after the guarded code.
        lock.unlock();
        log.finest("Released " + lockDescription);
    }

    public static void sleepProduction(long millis) throws InterruptedException {
        // Without the flag, the pause is not logged.
        sleepProduction(millis, false);
    }

    /**
     * A deliberate pause in production code (polling, back-off).
     *
     * @param logIt when true, the pause is logged at FINE
     */
    public static void sleepProduction(long millis, boolean logIt) throws InterruptedException {
        // Checking isLoggable first avoids building the message when FINE is off.
        if (logIt && log.isLoggable(Level.FINE)) {
            log.fine("Sleeping " + millis + " ms on thread " + Thread.currentThread().getName());
        }
        Thread.sleep(millis);
    }

    /**
     * A pause only meant for debugging (for example to simulate a slow network). An interrupt ends it early and
     * keeps the thread's interrupt flag set.
     */
    public static void sleepDebug(long millis) {
        // Logged at WARNING on every call, so a debug pause left in running code stands out in the
        // logs.
        log.warning("Debug sleep of " + millis + " ms on thread " + Thread.currentThread().getName());
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt ends the sleep and is flagged again, so callers need no catch block
            // yet can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
