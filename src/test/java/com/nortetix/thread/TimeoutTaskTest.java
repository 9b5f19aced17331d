package com.nortetix.thread;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.Test;

class TimeoutTaskTest {

    @Test
    void interruptsATaskThatRunsTooLong() throws Exception {
        CountDownLatch interrupted = new CountDownLatch(1);
        long start = System.currentTimeMillis();
        assertThrows(TimeoutException.class, () -> new TimeoutTask().doWithTimeout(() -> {
            try {
                Thread.sleep(10_000);
            } catch (InterruptedException e) {
                interrupted.countDown();
            }
            return null;
        }, 200, "sleeper"));
        assertTrue(System.currentTimeMillis() - start < 5_000);
        assertTrue(interrupted.await(5, TimeUnit.SECONDS));
    }

    @Test
    void returnsTheResultOrThrowsTheTasksException() throws Exception {
        assertEquals("ok", new TimeoutTask().doWithTimeout(() -> "ok", 5_000, "quick"));
        IOException failure = new IOException("boom");
        assertEquals(failure, assertThrows(IOException.class, () -> new TimeoutTask().doWithTimeout(() -> { throw failure; }, 5_000, "failing")));
    }
}
