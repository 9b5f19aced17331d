/*
 * Holds the HTTPS tunneling flag read from an Admin API JSON response, in the shape shown in the
 * class comment.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * JSON response:
 * {"enableHTTPSTunneling": false}
 */
public class HTTPSTunnelingSettings {
	private final boolean enableHTTPSTunneling;

	public HTTPSTunnelingSettings(JsonNode input) {
		// at() takes a JSON pointer. An absent field yields a missing node, and asBoolean on that
		// gives false.
		enableHTTPSTunneling = input.at("/enableHTTPSTunneling").asBoolean();
	}

	public boolean isEnableHTTPSTunneling() {
		return enableHTTPSTunneling;
	}

	@Override
	public String toString() {
		return "HTTPSTunnelingSettings{" +
				"enableHTTPSTunneling=" + enableHTTPSTunneling +
				'}';
	}
}
