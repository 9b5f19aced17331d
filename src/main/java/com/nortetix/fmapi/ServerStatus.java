/*
 * Parses the server metadata JSON into four text fields, fixed at construction. Equality and
 * hashing cover all four fields, and the IP list is compared element by element in order.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

public class ServerStatus {
	private final String serverID;
	private final String serverName;
	private final Collection<String> serverIPs;
	private final String serverVersion;

	public ServerStatus(JsonNode parsedJsonResult) {
		// get returns null for a missing key, so any absent property makes this constructor throw
		// NullPointerException.
		serverName = parsedJsonResult.get("ServerName").asText();
		serverID = parsedJsonResult.get("ServerID").asText();
		final String[] rawIps = parsedJsonResult.get("ServerIPAddress").asText().split(" ");
		// Arrays.asList gives a fixed-size list, so callers of getServerIPs cannot add or remove
		// entries.
		serverIPs = Arrays.asList(rawIps);
		serverVersion = parsedJsonResult.get("ServerVersion").asText();
	}

	public String getServerID() {
		return serverID;
	}

	public String getServerName() {
		return serverName;
	}

	public Collection<String> getServerIPs() {
		return serverIPs;
	}

	public String getServerVersion() {
		return serverVersion;
	}

	@Override
	public String toString() {
		return "ServerStatus{" +
			"serverID='" + serverID + '\'' +
			", serverName='" + serverName + '\'' +
			", serverIPs='" + serverIPs + '\'' +
			", serverVersion='" + serverVersion + '\'' +
			'}';
	}

	/**
	 * Static and independent of any parsed status.
	 */
	public static String getFileExtension() {
		return ".fmp12";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		ServerStatus that = (ServerStatus) o;
		return Objects.equals(serverID, that.serverID) && Objects.equals(serverName, that.serverName) && Objects.equals(serverIPs, that.serverIPs) && Objects.equals(serverVersion, that.serverVersion);
	}

	@Override
	public int hashCode() {
		return Objects.hash(serverID, serverName, serverIPs, serverVersion);
	}
}
