/*
 * Turns OData on or off with a PATCH of {"enabled":true} or {"enabled":false} sent as UTF-8. The
 * response body is ignored and the result value is null.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class UpdateODataSettingsRequest extends AdminAPIRequest<Void> {
	private final boolean enabled;

	public UpdateODataSettingsRequest(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	protected ExecuteResult<Void> _execute(AdminClient client) throws IOException {
		ObjectNode body = objectMapper.createObjectNode();
		body.put("enabled", enabled);

		return defaultSend(client, "PATCH", "/fmi/admin/api/v2/fmodata/config", body.toString().getBytes(StandardCharsets.UTF_8),
			"Update OData settings",
			resultJson -> null
		);
	}
}
