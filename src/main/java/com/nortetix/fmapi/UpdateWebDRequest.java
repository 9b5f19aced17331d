/*
 * Sends an enabled-flag PATCH to the WebDirect config route. Jackson's convertValue maps the
 * response JSON onto WebDirectSettings.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class UpdateWebDRequest extends AdminAPIRequest<WebDirectSettings> {
	private final boolean enabled;

	public UpdateWebDRequest(boolean enabled) {
		this.enabled = enabled;
	}

	@Override
	protected ExecuteResult<WebDirectSettings> _execute(AdminClient client) throws IOException {
		ObjectNode body = objectMapper.createObjectNode();
		body.put("enabled", enabled);

		// convertValue throws IllegalArgumentException when the JSON cannot be mapped onto
		// WebDirectSettings.
		return defaultSend(client, "PATCH", "/fmi/admin/api/v2/webdirect/config", body.toString().getBytes(StandardCharsets.UTF_8),
			"Update WebDirect settings",
			resultJson -> objectMapper.convertValue(resultJson, WebDirectSettings.class)
		);
	}
}
