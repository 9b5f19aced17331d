/*
 * Fetches the server license information with an Admin API GET and builds a LicenseInfo from the
 * response through defaultSend.
 */
package com.nortetix.fmapi;

import java.io.IOException;

public class GetLicenseInfoRequest extends AdminAPIRequest<LicenseInfo> {

	@Override
	protected ExecuteResult<LicenseInfo> _execute( final AdminClient client ) throws IOException {
		return defaultSend(
			client,
			"GET", "/fmi/admin/api/v2/license/info", "Get License info",
			LicenseInfo::new
			);
	}
}
