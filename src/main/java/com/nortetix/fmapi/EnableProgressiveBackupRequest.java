/*
 * Switches progressive backup on or off through a PATCH to the Admin API, with a body built from
 * the flag. The reply is ignored, and parsing yields null.
 */
package com.nortetix.fmapi;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class EnableProgressiveBackupRequest
    extends AdminAPIRequest<Void>
{
    private final boolean incrementalBackupEnabled;

    /**
     * @param incrementalBackupEnabled whether to enable or disable Progressive Backup on this FM Server
     */
    public EnableProgressiveBackupRequest(boolean incrementalBackupEnabled)
    {
        this.incrementalBackupEnabled = incrementalBackupEnabled;
    }

    @Override
    protected ExecuteResult<Void> _execute(AdminClient client)
        throws IOException
    {
        // Concatenating the boolean writes a JSON literal, e.g. false gives
        // {"incrementalBackupEnabled": false}.
        String payload = "{\"incrementalBackupEnabled\": "+incrementalBackupEnabled+"}";
        return defaultSend(client, "PATCH", "/fmi/admin/api/v2/server/config/progressivebackup"
            , payload.getBytes(StandardCharsets.UTF_8)
            , "Enable Progressive Backup (incrementalBackupEnabled="+incrementalBackupEnabled+")", resultJson -> null);
    }
}
