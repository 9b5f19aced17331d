/*
 * A checked exception that carries only its message.
 */
package com.nortetix.mirror.config;

/**
 * An admin API action was called in a session that has not logged in.
 */
public class NotLoggedInException extends Exception {
    public NotLoggedInException(String message) {
        super(message);
    }
}
