package com.nortetix.mirror.config.server;

import com.nortetix.security.LoginFailedException;

/**
 * Thrown when no stored credentials are available for logging in.
 */
public class NoStoredCredentials extends LoginFailedException {
	/**
	 * The message is passed to LoginFailedException unchanged.
	 */
	public NoStoredCredentials(String message) {
		super(message);
	}
}
