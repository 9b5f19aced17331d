/*
 * Reads the server's current folder settings with an Admin API GET and passes the response to the
 * CurrentFolderSettings constructor through defaultSend.
 */
package com.nortetix.fmapi;

import java.io.IOException;

public class GetServerCurrentFolderSettingsRequest extends AdminAPIRequest<CurrentFolderSettings> {
	@Override
	protected ExecuteResult<CurrentFolderSettings> _execute( final AdminClient client ) throws IOException {
		return defaultSend(
			client,
			"GET", "/fmi/admin/api/v2/server/currentfoldersettings", "Getting current folder settings",
			CurrentFolderSettings::new
		);
	}
}
