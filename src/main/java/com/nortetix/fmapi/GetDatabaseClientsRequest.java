/*
 * Lists the clients connected to the server through an Admin API GET, wrapping the entire parsed
 * response in a DatabaseClientsResponse.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.net.HttpURLConnection;

public class GetDatabaseClientsRequest extends AdminAPIRequest<DatabaseClientsResponse> {
    @Override
    protected ExecuteResult<DatabaseClientsResponse> _execute(AdminClient adminClient) throws IOException {
        String route = "/fmi/admin/api/v2/clients";

        HttpURLConnection connection = adminClient.openRequest(route, "GET", "application/json");
        // Built directly rather than through defaultSend; parse() wraps the JSON this request
        // holds for the response, obtained via getParsedJsonResult.
        return new ExecuteResult<DatabaseClientsResponse>(connection, this, "Get list of connected clients"){
            @Override
            public DatabaseClientsResponse parse() {
                JsonNode parsedResult = GetDatabaseClientsRequest.this.getParsedJsonResult();
                return new DatabaseClientsResponse(parsedResult);
            }
        };
    }
}
