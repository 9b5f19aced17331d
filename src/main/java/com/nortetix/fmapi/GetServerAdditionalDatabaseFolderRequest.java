/*
 * Reads the server's additional database folder path with an Admin API GET and wraps the response
 * in AdditionalDatabaseFolder through defaultSend.
 */
package com.nortetix.fmapi;

import java.io.IOException;

public class GetServerAdditionalDatabaseFolderRequest extends AdminAPIRequest<AdditionalDatabaseFolder> {
	@Override
	protected ExecuteResult<AdditionalDatabaseFolder> _execute( final AdminClient client ) throws IOException {
		return defaultSend(
			client,
			"GET", "/fmi/admin/api/v2/server/additionaldbpath", "Getting additional database folder path",
			AdditionalDatabaseFolder::new
		);
	}
}
