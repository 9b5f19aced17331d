/*
 * Reads the server's PHP configuration from the Admin API. _execute opens its own GET connection
 * instead of going through defaultSend, and the returned result's parse wraps the parsed JSON in a
 * PhpSettings.
 */
package com.nortetix.fmapi;

import java.io.IOException;
import java.net.HttpURLConnection;

public class GetPHPRequest extends AdminAPIRequest<PhpSettings> {

	@Override
	public ExecuteResult<PhpSettings> _execute( final AdminClient adminClient ) throws IOException {
		final String route = "/fmi/admin/api/v2/php/config";
		final HttpURLConnection connection = adminClient.openRequest( route, "GET", "application/json" );

		return new ExecuteResult<>( connection, this, "Get PHP configuration" ) {
			@Override
			public PhpSettings parse() {
				return new PhpSettings( GetPHPRequest.this.getParsedJsonResult() );
			}

		};
	}

}
