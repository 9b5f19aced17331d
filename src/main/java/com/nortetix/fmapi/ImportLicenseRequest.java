/*
 * Installs a new license by sending a PATCH to the Admin API. The body is a JSON object whose
 * licensecert field holds the certificate string. The response carries no value, so the result is
 * typed Void.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class ImportLicenseRequest extends AdminAPIRequest<Void> {
	/**
	 * Stored as given and only sent later, inside the JSON body.
	 */
	private final String base64EncodedLicenseCert;

	/**
	 * Request for installing a new license
	 * @param base64EncodedLicenseCert The license certificate as a base64-encoded string
	 */
	public ImportLicenseRequest(String base64EncodedLicenseCert) {
		this.base64EncodedLicenseCert = base64EncodedLicenseCert;
	}

	@Override
	protected ExecuteResult<Void> _execute(AdminClient adminClient) throws IOException {
		ObjectNode input = objectMapper.createObjectNode();
		// Builds the body {"licensecert": "<value>"}, which is then pretty-printed and encoded as
		// UTF-8 bytes.
		input.put("licensecert", base64EncodedLicenseCert);
		return defaultSend(adminClient,
				"PATCH",
				"/fmi/admin/api/v2/license/new",
				input.toPrettyString().getBytes(StandardCharsets.UTF_8),
				"Install license",
				json -> null);
	}
}
