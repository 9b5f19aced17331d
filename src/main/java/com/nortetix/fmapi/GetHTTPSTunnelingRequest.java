/*
 * Fetches the HTTPS tunneling settings for FileMaker clients from the Admin API, mapped to
 * HTTPSTunnelingSettings.
 */
package com.nortetix.fmapi;

import java.io.IOException;

public class GetHTTPSTunnelingRequest extends AdminAPIRequest<HTTPSTunnelingSettings> {
    @Override
    protected ExecuteResult<HTTPSTunnelingSettings> _execute(AdminClient client) throws IOException {
        return defaultSend(client, "GET", "/fmi/admin/api/v2/fmclients/httpstunneling", "Getting HTTPS tunneling settings", HTTPSTunnelingSettings::new);
    }
}
