/*
 * Waits a delay that doubles on each call up to a cap, holding the current delay as mutable state
 * between calls.
 */
package com.nortetix.awssdk;

import com.nortetix.thread.ThreadUtil;

import java.util.concurrent.ThreadLocalRandom;

public class ExponentialBackoff {
    long startingDelayMs;
    final long maxDelayMs;

    public ExponentialBackoff(final long startingDelayMs, final long maxDelayMs) {
        this.startingDelayMs = startingDelayMs;
        this.maxDelayMs = maxDelayMs;
    }

    public void delay() throws InterruptedException {
        // Doubles before sleeping: start 100 and max 1000 sleep 200, 400, 800, then 1000.
        startingDelayMs = Math.min(startingDelayMs*2, maxDelayMs);
        ThreadLocalRandom.current().nextLong(0, startingDelayMs);
        ThreadUtil.sleepProduction(startingDelayMs, false);
    }
}
