/*
 * Fetches server metadata from the Admin API with a GET to a fixed v2 path and wraps the returned
 * JSON in a MetadataResponse.
 */
package com.nortetix.fmapi;

import java.io.IOException;

public class MetadataRequest
        extends AdminAPIRequest<MetadataResponse> {
    protected ExecuteResult<MetadataResponse> _execute(AdminClient client)
            throws IOException {
        return defaultSend(client, "GET", "/fmi/admin/api/v2/server/metadata", null, "Get AdminAPI metadata", json -> new com.nortetix.fmapi.MetadataResponse(json));
    }
}
