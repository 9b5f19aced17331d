/*
 * Exception for a data API failure, carrying a message, URL and optional cause.
 */
package com.nortetix.fmapi;

import java.net.URL;

import org.jetbrains.annotations.Nullable;

public class LicenseExpiredException extends DataAPIException {
	public LicenseExpiredException(String message, URL url, @Nullable Throwable cause) {
		// Always passes false for the parent's boolean flag; cause may be null.
		super(message, url, false, cause);
	}
}
