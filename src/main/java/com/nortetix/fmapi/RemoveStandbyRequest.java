/*
 * Sends a DELETE to the Admin API standby/remove endpoint and wraps the connection in an empty
 * result labelled for that operation.
 */
package com.nortetix.fmapi;

import java.io.IOException;
import java.net.HttpURLConnection;

public class RemoveStandbyRequest extends AdminAPIRequest<Void> {

    @Override
    protected ExecuteResult<Void> _execute(AdminClient adminClient) throws IOException {
        var urlSuffix = "/fmi/admin/api/v2/standby/remove";
        HttpURLConnection connection = adminClient.openRequest(urlSuffix, "DELETE", "application/json");

        prepareConnection(connection);
        // Reading the response code makes the connection send the request and wait for the reply
        // before the result is built.
        connection.getResponseCode();
        return new EmptyExecuteResult(connection, this, "Remove standby server relationship");
    }
}
