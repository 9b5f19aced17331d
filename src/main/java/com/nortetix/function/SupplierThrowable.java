package com.nortetix.function;

import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

/**
 * A Supplier whose body may throw checked exceptions. Used as a plain Supplier (for example with
 * CompletableFuture.supplyAsync), a checked exception comes out inside a CompletionException, so the future
 * fails with it as the cause.
 */
@FunctionalInterface
public interface SupplierThrowable<T> extends Supplier<T> {

    T getThrowable() throws Exception;

    @Override
    default T get() {
        try {
            return getThrowable();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new CompletionException(e);
        }
    }
}
