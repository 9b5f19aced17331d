package com.nortetix.thread;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.nortetix.exception.NestedException;
import com.nortetix.function.SupplierThrowable;

import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class ThreadUtilTest {

    /** A task's checked exception comes back as itself when declared, else inside a NestedException. */
    @Test
    void getInterruptibleThrowsTheTasksCause() {
        IOException failure = new IOException("task failed");
        CompletableFuture<Void> future = CompletableFuture.supplyAsync((SupplierThrowable<Void>) () -> { throw failure; });
        assertSame(failure, assertThrows(IOException.class, () -> ThreadUtil.getInterruptible(future, SQLException.class, IOException.class)));
        assertSame(failure, assertThrows(NestedException.class, () -> ThreadUtil.getInterruptible(future, SQLException.class)).getCause());
    }
}
