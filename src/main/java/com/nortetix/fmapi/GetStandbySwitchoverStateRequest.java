/*
 * Reads the standby switchover state from the Admin API into a record holding the state and result
 * strings.
 */
package com.nortetix.fmapi;

import java.io.IOException;

public class GetStandbySwitchoverStateRequest extends AdminAPIRequest<GetStandbySwitchoverStateRequest.SwitchoverState> {
	public record SwitchoverState( String switchoverState, String switchoverResult ) {}

	@Override
	protected ExecuteResult<SwitchoverState> _execute( final AdminClient client ) throws IOException {
		// asText(null) on a missing pointer gives null, so a response lacking either field leaves
		// that record component null.
		return defaultSend(
			client,
			"GET", "/fmi/admin/api/v2/standby/switchover", null, "Get standby switchover state",
				resultJson -> new SwitchoverState(
					resultJson.at( "/switchoverState" ).asText(null),
					resultJson.at( "/switchoverResult").asText(null)
				)
		);
	}
}
