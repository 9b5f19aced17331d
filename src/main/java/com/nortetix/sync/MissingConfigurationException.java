/*
 * Checked exception that carries only a message about the absent configuration.
 */
package com.nortetix.sync;

/**
 * The named sync configuration does not exist (any more).
 */
public class MissingConfigurationException extends Exception {
    public MissingConfigurationException(String message) {
        super(message);
    }
}
