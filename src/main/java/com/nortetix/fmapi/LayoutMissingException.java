/*
 * Error raised when a request names a layout the database does not have. The message quotes that
 * layout's name.
 */
package com.nortetix.fmapi;

import java.net.URL;

import org.jetbrains.annotations.Nullable;

public class LayoutMissingException extends DataAPIException {
	public LayoutMissingException(String layoutName, int httpErrorCode, int filemakerErrorCode, URL url, @Nullable Throwable cause) {
		super("There is no layout named '%s'".formatted(layoutName), httpErrorCode, filemakerErrorCode, url, false, cause);
	}
}
