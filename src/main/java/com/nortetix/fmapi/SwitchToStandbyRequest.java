/*
 * Requests a switchover to the standby server with a PATCH carrying the getLatestRedolog flag. It
 * ignores the response body, so the result value is null.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class SwitchToStandbyRequest extends AdminAPIRequest<Void> {
	private final boolean getLatestRedolog;

	public SwitchToStandbyRequest(boolean getLatestRedolog) {
		this.getLatestRedolog = getLatestRedolog;
	}

	@Override
	protected ExecuteResult<Void> _execute(AdminClient client) throws IOException {
		ObjectNode body = objectMapper.createObjectNode();
		body.put("getLatestRedolog", getLatestRedolog);

		return defaultSend(client, "PATCH", "/fmi/admin/api/v2/standby/switchover", body.toString().getBytes(StandardCharsets.UTF_8),
			"Switch to standby server",
			resultJson -> null
		);
	}
}
