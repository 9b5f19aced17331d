/*
 * Reads whether XML access is enabled on the server and returns that flag as a Boolean.
 */
package com.nortetix.fmapi;

import java.io.IOException;
import java.net.HttpURLConnection;

public class GetXMLRequest extends AdminAPIRequest<Boolean> {

	@Override
	public ExecuteResult<Boolean> _execute(AdminClient client) throws IOException {
		String route = "/fmi/admin/api/v2/xml/config";
		// Opens the connection directly instead of going through defaultSend.
		HttpURLConnection conn = client.openRequest(route, "GET", "application/json");
		return new ExecuteResult<Boolean>(conn, this, "Get XML status") {
			@Override
			public Boolean parse() {
				// Reads the parsed JSON that the outer request holds and returns its enabled
				// field.
				return GetXMLRequest.this.getParsedJsonResult().get("enabled").booleanValue();
			}
		};
	}

}
