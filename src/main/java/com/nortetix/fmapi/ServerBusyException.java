package com.nortetix.fmapi;

import java.net.URL;

import org.jetbrains.annotations.Nullable;

/**
 * Thrown when the server isn't responding as expected, because FileMaker Server is down or there is a problem with the web server
 * or Admin/Data API.
 */
public class ServerBusyException extends DataAPIException {
	/**
	 * This passes true for the superclass flag, where UnsupportedFileMakerVersionException passes
	 * false. Only the URL host appears in the message. A null code prints as "null".
	 */
	public ServerBusyException(URL url, Integer httpResponseCode, Integer filemakerCode, @Nullable Throwable cause) {
		super(
			"The server at '" + url.getHost() + "' is returning a " + httpResponseCode + " error code, which means that FileMaker Server is down, or there is a problem with the web server or Admin/Data API. Try again in a minute, and if that still fails, try stopping and starting the Data API. If it fails after this, reboot the computer where FileMaker Server is running.",
			httpResponseCode,
			filemakerCode,
			url,
			true,
			cause
		);
	}
}
