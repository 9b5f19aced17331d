/*
 * Sends a GET to the metadata route and turns the JSON result into a ServerStatus through its
 * constructor.
 */
package com.nortetix.fmapi;

import java.io.IOException;

public class ServerStatusRequest extends AdminAPIRequest<ServerStatus> {
	@Override
	protected ExecuteResult<ServerStatus> _execute(AdminClient adminClient) throws IOException {
		return defaultSend(adminClient, "GET", "/fmi/admin/api/v2/server/metadata", "Get Server Status", ServerStatus::new);
	}
}
