/*
 * Turns a stream of inputs into a stream of results computed on an executor. The accumulator
 * submits one task per element while the source is still being collected, so work overlaps with
 * reading the source. The finisher maps the list of futures lazily, so each result is waited for
 * only when the returned stream reaches it. The futures list keeps encounter order, which keeps
 * each result at the position of its input.
 */
package com.nortetix.thread;

import com.nortetix.core.ExceptionCoreUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;
import java.util.function.BinaryOperator;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collector;
import java.util.stream.Stream;

/**
 * A collector that starts {@code function} for each element on the given executor as the element arrives, and
 * finishes with a stream of the results in element order. Reading a result waits for its task; a task's failure is
 * thrown from the stream unchecked.
 */
public class StartThreads<T, R> implements Collector<T, List<Future<R>>, Stream<R>> {

    private final Function<T, R> function;
    private final ExecutorService executorService;

    public StartThreads(Function<T, R> function, ExecutorService executorService) {
        this.function = function;
        this.executorService = executorService;
    }

    @Override
    public Supplier<List<Future<R>>> supplier() {
        return ArrayList::new;
    }

    @Override
    public BiConsumer<List<Future<R>>, T> accumulator() {
        // The lambda captures the element and defers the call, so function never runs on the
        // collecting thread; if the executor rejects the task, the exception is thrown here,
        // during collection.
        return (futures, element) -> futures.add(executorService.submit(() -> function.apply(element)));
    }

    @Override
    public BinaryOperator<List<Future<R>>> combiner() {
        // In a parallel stream the left partial list takes the right one's futures after its own,
        // keeping element order; the left list is reused as the result.
        return (a, b) -> {
            a.addAll(b);
            return a;
        };
    }

    @Override
    public Function<List<Future<R>>, Stream<R>> finisher() {
        return futures -> futures.stream().map(future -> {
            try {
                return future.get();
            } catch (InterruptedException e) {
                // Future.get clears the interrupt flag when it throws, so it is set again before
                // leaving the stream.
                Thread.currentThread().interrupt();
                throw ExceptionCoreUtils.rethrowUnchecked(e);
            } catch (ExecutionException e) {
                throw ExceptionCoreUtils.rethrowUnchecked(e);
            }
        });
    }

    @Override
    public Set<Characteristics> characteristics() {
        // Empty on purpose: the finisher is not the identity, so it must run, and the collector is
        // not unordered, so order is kept.
        return Collections.emptySet();
    }
}
