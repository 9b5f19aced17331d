/*
 * Turns on parallel backups in the server configuration by sending a PATCH with a fixed JSON body.
 * The reply's "response" object is converted into a ParallelBackup with the shared objectMapper.
 */
package com.nortetix.fmapi;


import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Enables parallel backups in the server configuration.
 */
public class EnableParallelBackupRequest extends AdminAPIRequest<ParallelBackup>
{
    String hostname;

    public EnableParallelBackupRequest(String hostname)
    {
        this.hostname = hostname;
    }

    @Override
    protected ExecuteResult<ParallelBackup> _execute(AdminClient client)
        throws IOException
    {
        // The body is constant, so this request can only enable the setting, never disable it.
        String payloadString = "{  \"parallelBackupEnabled\": true}";
        return defaultSend(client, "PATCH", "/fmi/admin/api/v2/server/config/parallelbackup"
            , payloadString.getBytes(StandardCharsets.UTF_8)
            , "Enable Parallel Backups", resultJson -> objectMapper.convertValue(resultJson.at("/response"), ParallelBackup.class));
    }
}
