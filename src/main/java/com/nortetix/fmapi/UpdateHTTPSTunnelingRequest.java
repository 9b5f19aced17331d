/*
 * Turns HTTPS tunneling on or off with a PATCH of a one-field JSON body. It builds
 * HTTPSTunnelingSettings from the response through that class's constructor.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class UpdateHTTPSTunnelingRequest extends AdminAPIRequest<HTTPSTunnelingSettings> {
	private final boolean enableHTTPSTunneling;

	public UpdateHTTPSTunnelingRequest(boolean enableHTTPSTunneling) {
		this.enableHTTPSTunneling = enableHTTPSTunneling;
	}

	@Override
	protected ExecuteResult<HTTPSTunnelingSettings> _execute(AdminClient client) throws IOException {
		ObjectNode json = objectMapper.createObjectNode();
		json.put("enableHTTPSTunneling", enableHTTPSTunneling);
		// Passing false, for example, sends {"enableHTTPSTunneling":false}, encoded as UTF-8.
		byte[] payload = json.toString().getBytes(StandardCharsets.UTF_8);

		return defaultSend(client, "PATCH", "/fmi/admin/api/v2/fmclients/httpstunneling", payload, "Update HTTPS tunneling settings", HTTPSTunnelingSettings::new);
	}
}
