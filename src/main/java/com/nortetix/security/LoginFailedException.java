/*
 * Checked exception that carries only a message and no cause, so callers must catch or declare it.
 */
package com.nortetix.security;

/**
 * A login was refused.
 */
public class LoginFailedException extends Exception {

    public LoginFailedException(String message) {
        super(message);
    }
}
