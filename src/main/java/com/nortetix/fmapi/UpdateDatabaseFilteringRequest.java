/*
 * Sets the database visibility flag with a PATCH of a one-field JSON body. It builds the returned
 * DatabaseFilteringSettings from the response through that class's constructor.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class UpdateDatabaseFilteringRequest extends AdminAPIRequest<DatabaseFilteringSettings> {
	private final boolean databaseVisibility;

	public UpdateDatabaseFilteringRequest(boolean databaseVisibility) {
		this.databaseVisibility = databaseVisibility;
	}

	@Override
	protected ExecuteResult<DatabaseFilteringSettings> _execute(AdminClient client) throws IOException {
		ObjectNode json = objectMapper.createObjectNode();
		json.put("databaseVisibility", databaseVisibility);
		// Encoded as UTF-8 bytes: true becomes {"databaseVisibility":true}.
		final byte[] payload = json.toString().getBytes(StandardCharsets.UTF_8);

		return defaultSend(client, "PATCH", "/fmi/admin/api/v2/fmclients/databasevisibility", payload,
			"Update database filtering settings",
			DatabaseFilteringSettings::new
		);
	}
}
