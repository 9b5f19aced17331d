/*
 * Checked exception for ReflectionUtils lookups. The two-argument form keeps the underlying
 * IllegalAccessException as the cause.
 */
package com.nortetix.shared;

/**
 * A field or method could not be reached by reflection.
 */
public class ReflectionFieldException extends Exception {

    public ReflectionFieldException(String message) {
        super(message);
    }

    public ReflectionFieldException(String message, Throwable cause) {
        super(message, cause);
    }
}
