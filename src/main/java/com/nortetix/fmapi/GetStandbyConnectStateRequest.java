/*
 * Asks the Admin API whether the standby server is connected and returns the connectState flag; a
 * missing or non-boolean value yields false.
 */
package com.nortetix.fmapi;

import java.io.IOException;

public class GetStandbyConnectStateRequest extends AdminAPIRequest<Boolean> {
	@Override
	protected ExecuteResult<Boolean> _execute( final AdminClient client ) throws IOException {
		return defaultSend(
			client,
			"GET", "/fmi/admin/api/v2/standby/connectstate", null, "Get standby connect state",
			resultJson -> resultJson.at( "/connectState" ).booleanValue()
		);
	}
}
