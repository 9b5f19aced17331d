/*
 * Lets callers rethrow a Throwable received from a future or another thread as the checked types
 * they declare. The public overloads pass up to three classes to rethrow, which can strip
 * execution wrappers first and then matches the classes in order. Anything that matches none of
 * them is thrown unchecked or wrapped in NestedException. Every public method ends in a throw, so
 * callers may put throw in front of the call to end a branch.
 */
package com.nortetix.core;

import com.nortetix.exception.NestedException;

import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import org.jetbrains.annotations.NotNull;

/**
 * Rethrows exceptions that come back wrapped (typically from another thread) as the checked types a caller declares.
 */
public final class ExceptionCoreUtils {

    private ExceptionCoreUtils() { }

    /**
     * Throws {@code t} (or, with {@code unwrap}, the cause inside any ExecutionException / CompletionException around
     * it) as the first of the given classes it is an instance of. Runtime exceptions and errors are thrown as they
     * are; any other checked exception is thrown inside a {@link NestedException}. This method never returns
     * normally; the return type only lets callers write {@code throw rethrowTypeSafeException(...)}.
     *
     * @param addCallerStack when true, the stack of the calling thread is attached as a suppressed exception, so the
     *                       place where a failure from another thread was received shows in the log
     * @param unwrap         when true, ExecutionException and CompletionException wrappers are removed first
     */
    public static <E1 extends Throwable> RuntimeException rethrowTypeSafeException(@NotNull Throwable t, boolean addCallerStack,
            boolean unwrap, Class<E1> c1) throws E1 {
        // E1 is inferred from c1, so the throws clause names exactly the class that was passed in.
        return rethrow(t, addCallerStack, unwrap, c1);
    }

    public static <E1 extends Throwable, E2 extends Throwable> RuntimeException rethrowTypeSafeException(@NotNull Throwable t,
            boolean addCallerStack, boolean unwrap, Class<E1> c1, Class<E2> c2) throws E1, E2 {
        return rethrow(t, addCallerStack, unwrap, c1, c2);
    }

    public static <E1 extends Throwable, E2 extends Throwable, E3 extends Throwable> RuntimeException rethrowTypeSafeException(
            @NotNull Throwable t, boolean addCallerStack, boolean unwrap, Class<E1> c1, Class<E2> c2, Class<E3> c3) throws E1, E2, E3 {
        return rethrow(t, addCallerStack, unwrap, c1, c2, c3);
    }

    /**
     * Throws the cause of an ExecutionException / CompletionException (or {@code t} itself) unchecked: runtime
     * exceptions and errors as they are, checked ones inside a {@link NestedException}.
     */
    public static RuntimeException rethrowUnchecked(@NotNull Throwable t) {
        Throwable cause = unwrap(t);
        throwIfUnchecked(cause);
        throw new NestedException(cause);
    }

    @NotNull
    static Throwable unwrap(@NotNull Throwable t) {
        Throwable result = t;
        // Peels nested wrappers, so an ExecutionException around a CompletionException around an
        // IOException yields the IOException. A wrapper that has no cause is returned as it is.
        while ((result instanceof ExecutionException || result instanceof CompletionException) && result.getCause() != null) {
            result = result.getCause();
        }
        return result;
    }

    private static void throwIfUnchecked(Throwable t) {
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(Throwable t, boolean addCallerStack, boolean unwrap,
            Class<?>... classes) throws E {
        Throwable cause = unwrap ? unwrap(t) : t;
        // The marker is added only when unwrapping actually replaced t, and it goes onto the cause
        // itself, so the receiving thread's stack shows among its suppressed exceptions when it is
        // logged.
        if (addCallerStack && cause != t) {
            cause.addSuppressed(new Exception("Rethrown on thread " + Thread.currentThread().getName()));
        }
        // Classes are tried in the order given, and the first match is thrown unchanged. The cast
        // to E is unchecked and serves only the throws clause.
        for (Class<?> eachClass : classes) {
            if (eachClass.isInstance(cause)) {
                throw (E) cause;
            }
        }
        // A cause that matches none of the classes is rethrown as it is when unchecked and wrapped
        // otherwise, so a checked exception never escapes undeclared.
        throwIfUnchecked(cause);
        throw new NestedException(cause);
    }
}
