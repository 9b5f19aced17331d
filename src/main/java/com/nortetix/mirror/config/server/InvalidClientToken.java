/*
 * Checked exception that carries only a message string, with no cause or extra fields.
 */
package com.nortetix.mirror.config.server;

public class InvalidClientToken extends Exception {
	public InvalidClientToken(String message) {
		super(message);
	}
}
