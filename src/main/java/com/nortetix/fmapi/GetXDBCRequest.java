/*
 * Reads the XDBC configuration from the Admin API with a GET and no body, and lets Jackson map the
 * response JSON onto XDBCSettings.
 */
package com.nortetix.fmapi;

import java.io.IOException;

public class GetXDBCRequest extends AdminAPIRequest<XDBCSettings> {
	@Override
	protected ExecuteResult<XDBCSettings> _execute(AdminClient adminClient) throws IOException {
		return defaultSend(adminClient,
				"GET",
				"/fmi/admin/api/v2/xdbc/config",
				null,
				"Get XDBC settings",
				resultJson -> objectMapper.convertValue(resultJson, XDBCSettings.class));
	}
}
