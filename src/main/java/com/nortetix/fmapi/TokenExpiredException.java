/*
 * Signals an expired token and hands the response body and URL to its parent.
 */
package com.nortetix.fmapi;

import java.net.URL;

public class TokenExpiredException extends ReloginNeededException {
	public TokenExpiredException(String body, URL url) {
		super(body, url);
	}
}
