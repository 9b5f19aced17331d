/*
 * Signals a login that failed because of bad credentials or a missing fmrest privilege, with a
 * message naming the user and the database.
 */
package com.nortetix.fmapi;

import java.net.URL;

import org.jetbrains.annotations.Nullable;

public class InsufficientPrivilegesException extends DataAPIException {
	public InsufficientPrivilegesException(String username, String databaseName, int httpErrorCode, int filemakerErrorCode, URL url, @Nullable Throwable cause) {
		// Passes false in the position that LoginRequest names retry.
		super("Username '%s' either doesn't exist, an incorrect password was used, or it doesn't have the fmrest extended privilege enabled for database '%s'".formatted(username, databaseName),
			  httpErrorCode, filemakerErrorCode, url, false, cause);
	}
}
