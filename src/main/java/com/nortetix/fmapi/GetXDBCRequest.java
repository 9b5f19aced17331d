package com.nortetix.fmapi;

import java.io.IOException;

public class GetXDBCRequest extends AdminAPIRequest<XDBCSettings> {
	@Override
	protected ExecuteResult<XDBCSettings> _execute(AdminClient adminClient) throws IOException {
		ExecuteResult<XDBCSettings> result = defaultSend(adminClient,
				"GET",
				"/fmi/admin/api/v2/xdbc/config",
				null,
				"Get XDBC settings",
				resultJson -> {
					XDBCSettings settings = objectMapper.convertValue(resultJson, XDBCSettings.class);
					return settings;
				});
		return result;
	}
}
