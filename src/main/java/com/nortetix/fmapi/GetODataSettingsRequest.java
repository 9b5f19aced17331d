/*
 * Reads the Admin API OData configuration with a GET and binds the whole response JSON to
 * ODataSettings through the shared object mapper.
 */
package com.nortetix.fmapi;

import java.io.IOException;

public class GetODataSettingsRequest extends AdminAPIRequest<ODataSettings> {

	@Override
	protected ExecuteResult<ODataSettings> _execute( final AdminClient client ) throws IOException {
		return defaultSend(
			client,
			"GET", "/fmi/admin/api/v2/fmodata/config", null, "Get OData settings",
			resultJson -> objectMapper.convertValue( resultJson, ODataSettings.class )
			);
	}
}
