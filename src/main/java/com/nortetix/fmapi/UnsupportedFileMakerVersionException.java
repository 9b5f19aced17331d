package com.nortetix.fmapi;

import java.net.URL;

import org.jetbrains.annotations.Nullable;

/**
 * Thrown when the Data API is not available on the current FileMaker version.
 */
public class UnsupportedFileMakerVersionException extends DataAPIException {
	/**
	 * This passes false for the superclass flag, where ServerBusyException passes true. The codes
	 * are primitive ints, so they cannot be null.
	 */
	public UnsupportedFileMakerVersionException(String message, int httpResponseCode, int filemakerCode, URL url, @Nullable Throwable cause) {
		super(message, httpResponseCode, filemakerCode, url, false, cause);
	}
}
