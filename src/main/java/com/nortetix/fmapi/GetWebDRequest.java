/*
 * Reads the WebDirect configuration from the Admin API with a GET and no body, and converts the
 * returned JSON into a WebDirectSettings object through the shared objectMapper.
 */
package com.nortetix.fmapi;

import java.io.IOException;

public class GetWebDRequest extends AdminAPIRequest<WebDirectSettings> {
	@Override
	protected ExecuteResult<WebDirectSettings> _execute(AdminClient adminClient) throws IOException {
		return defaultSend(adminClient,
				"GET",
				"/fmi/admin/api/v2/webdirect/config",
				null,
				"Get WebDirect settings",
				resultJson -> objectMapper.convertValue(resultJson, WebDirectSettings.class));
	}
}
