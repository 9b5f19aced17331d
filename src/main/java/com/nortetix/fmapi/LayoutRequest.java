/*
 * Base for Data API requests that target one layout. It turns FileMaker error 105 into a
 * LayoutMissingException that names that layout.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.nortetix.io.HttpIOException;

import java.net.HttpURLConnection;

import org.jetbrains.annotations.Nullable;

abstract class LayoutRequest<T> extends DataApiRequest<T> {
	private final String layout;

	LayoutRequest(String layout) {
		this.layout = layout;
	}

	protected String getLayout() {
		return layout;
	}

	@Override
	protected void checkCode(HttpURLConnection urlConnection, @Nullable String messageString, int httpResponseCode, int filemakerCode, JsonNode jsonNode, @Nullable HttpIOException processedException, DataClient apiClient) throws DataAPIException {
		// Error 105 is checked first. Every other code falls through to the parent class's checks
		// unchanged.
		if (filemakerCode == 105) {
			// The processed HTTP exception, if there is one, becomes the cause.
			throw new LayoutMissingException(layout, httpResponseCode, filemakerCode, urlConnection.getURL(), processedException);
		}
		super.checkCode(urlConnection, messageString, httpResponseCode, filemakerCode, jsonNode, processedException, apiClient);
	}
}
