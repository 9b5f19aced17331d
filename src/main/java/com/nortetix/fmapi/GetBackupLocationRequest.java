/*
 * Fetches the server's backup folder path from the Admin API with a GET that sends no body, and
 * extracts the text at the /backupPath JSON pointer as a String.
 */
package com.nortetix.fmapi;

import java.io.IOException;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;

public class GetBackupLocationRequest extends AdminAPIRequest<String> {

    private final static Logger log = Logger.getLogger(GetBackupLocationRequest.class.getName());
    @Override
    protected ExecuteResult<String> _execute(@NotNull AdminClient adminClient) throws IOException {
        String route = "/fmi/admin/api/v2/server/backuppath/";
        return defaultSend(adminClient, "GET", route, null, "Get backup path", (resultJson) -> {
            return objectMapper.convertValue(resultJson.at("/backupPath"), String.class);
        });
    }
}
