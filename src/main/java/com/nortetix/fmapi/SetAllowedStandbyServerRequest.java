/*
 * Sends a PATCH whose JSON body carries the single allowedStandby value, then returns an empty
 * result described with that value.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.HttpURLConnection;

public class SetAllowedStandbyServerRequest extends AdminAPIRequest<Void> {
	private final String allowedStandby;

	public SetAllowedStandbyServerRequest(String allowedStandby) {
		this.allowedStandby = allowedStandby;
	}

	@Override
	protected ExecuteResult<Void> _execute(AdminClient adminClient) throws IOException {
		ObjectNode json = objectMapper.createObjectNode();
		json.put("allowedStandby", allowedStandby);

		final String route = "/fmi/admin/api/v2/standby/allowedstandby";
		final HttpURLConnection connection = adminClient.openRequest(route, "PATCH", "application/json");

		DataAPIUtils.write(json.toString(), connection);
		// Reading the response code completes the exchange before the result is built. The code
		// itself is discarded here.
		connection.getResponseCode();
		return new EmptyExecuteResult(connection, this, "Set allowed standby server to " + allowedStandby);
	}
}
