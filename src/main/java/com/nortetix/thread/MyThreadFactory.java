/*
 * Creates threads named after the factory with a running number, optionally as daemons. Each
 * thread overrides interrupt so that, when another thread interrupts it, the factory's
 * interrupt(Thread) hook runs first. The interrupt flag is set in every case.
 */
package com.nortetix.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/**
 * Thread factory that names its threads "name-1", "name-2", ... and lets a subclass react when one of its threads is
 * interrupted (for example by ExecutorService.shutdownNow or Future.cancel(true)) through {@link #interrupt(Thread)}.
 */
public class MyThreadFactory implements ThreadFactory {

    private final String name;
    private final boolean daemon;
    private final AtomicInteger count = new AtomicInteger();

    public MyThreadFactory(String name) {
        this(name, false);
    }

    public MyThreadFactory(String name, boolean daemon) {
        this.name = name;
        this.daemon = daemon;
    }

    @Override
    public Thread newThread(@NotNull Runnable r) {
        // incrementAndGet starts numbering at 1 and keeps names unique even when threads are
        // created concurrently.
        Thread result = new Thread(r, name + "-" + count.incrementAndGet()) {
            @Override
            public void interrupt() {
                // Only when another thread interrupts this one; a thread interrupting itself just sets its flag.
                if (Thread.currentThread() != this) {
                    MyThreadFactory.this.interrupt(this);
                }
                // The interrupt flag is always set, after the hook when another thread called
                // interrupt.
                super.interrupt();
            }
        };
        // Daemon threads do not keep the JVM alive once all non-daemon threads have ended.
        result.setDaemon(daemon);
        return result;
    }

    /**
     * Called on the interrupting thread just before {@code thread}, one of this factory's threads, is interrupted.
     * Does nothing by default.
     */
    protected void interrupt(Thread thread) {
    }
}
