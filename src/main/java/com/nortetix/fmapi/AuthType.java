package com.nortetix.fmapi;

/**
 * ApiRequest uses filemaker unless a subclass overrides getAuthType.
 */
public enum AuthType
{
	basic,
	filemaker,
	/**
	 * Does not send an "Authorization" header on Admin API or Data API requests.
	 */
	none;
}
