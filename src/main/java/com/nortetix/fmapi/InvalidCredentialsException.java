/*
 * Error for rejected credentials; it keeps the caller's message and passes false in the retry
 * position.
 */
package com.nortetix.fmapi;

import java.net.URL;

import org.jetbrains.annotations.Nullable;

public class InvalidCredentialsException extends DataAPIException {
	public InvalidCredentialsException(String s, int httpResponseCode, int filemakerErrorCode, URL url, @Nullable Throwable cause) {
		super(s, httpResponseCode, filemakerErrorCode, url, false, cause);
	}
}
