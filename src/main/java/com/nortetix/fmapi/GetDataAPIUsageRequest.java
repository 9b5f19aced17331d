/*
 * Reads Data API usage figures from the Admin API via GET, converting the response into
 * DataAPIUsage.
 */
package com.nortetix.fmapi;

import java.io.IOException;

public class GetDataAPIUsageRequest extends AdminAPIRequest<DataAPIUsage> {
    @Override
    protected ExecuteResult<DataAPIUsage> _execute(AdminClient client) throws IOException {
        return defaultSend(client, "GET", "/fmi/admin/api/v2/fmdapi/usage", "Get Data API Usage", DataAPIUsage::new);
    }
}
