package com.nortetix.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.junit.jupiter.api.Test;

class RetryTest {

    @Test
    void retriesTheGivenExceptionUntilAnAttemptSucceeds() throws IOException {
        AtomicInteger attempts = new AtomicInteger();
        String result = new Retry().doTask(3, 1, IOException.class, (whichAttempt, maxAttempts) -> {
            attempts.incrementAndGet();
            if (whichAttempt < 3) throw new IOException("attempt " + whichAttempt);
            return "done";
        });
        assertEquals("done", result);
        assertEquals(3, attempts.get());
    }

    @Test
    void throwsTheLastFailureAfterMaxAttempts() {
        AtomicInteger attempts = new AtomicInteger();
        IOException e = assertThrows(IOException.class, () -> new Retry().doTask(4, 1, IOException.class, (whichAttempt, maxAttempts) -> {
            attempts.incrementAndGet();
            throw new IOException("attempt " + whichAttempt);
        }));
        assertEquals("attempt 4", e.getMessage());
        assertEquals(4, attempts.get());
    }

    @Test
    void otherExceptionsAndThoseShouldRetryRejectsAreNotRetried() {
        AtomicInteger attempts = new AtomicInteger();
        assertThrows(IllegalStateException.class, () -> new Retry().doTask(5, 1, IOException.class, (whichAttempt, maxAttempts) -> {
            attempts.incrementAndGet();
            throw new IllegalStateException();
        }));
        assertEquals(1, attempts.get());

        FileNotFoundException notFound = new FileNotFoundException();
        Retry onlyGenericIOExceptions = new Retry("test") {
            @Override
            protected void shouldRetry(@NotNull Exception e) throws Exception {
                if (e instanceof FileNotFoundException) throw e;
            }
        };
        assertSame(notFound, assertThrows(FileNotFoundException.class, () -> onlyGenericIOExceptions.doTask(5, 1, IOException.class,
                (whichAttempt, maxAttempts) -> { attempts.incrementAndGet(); throw notFound; })));
        assertEquals(2, attempts.get());
    }
}
