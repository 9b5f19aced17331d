/*
 * Reads the Data API configuration from the Admin API via GET, converting the response into
 * DataApiSettings.
 */
package com.nortetix.fmapi;

import java.io.IOException;

public class GetDataAPISettingsRequest extends AdminAPIRequest<DataApiSettings> {
    @Override
    protected ExecuteResult<DataApiSettings> _execute(AdminClient client) throws IOException {
        return defaultSend(client, "GET", "/fmi/admin/api/v2/fmdapi/config", "Get Data API Settings", DataApiSettings::new);
    }
}
