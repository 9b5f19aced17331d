/*
 * Fetches the database visibility filtering settings for FileMaker clients from the Admin API and
 * maps them to DatabaseFilteringSettings.
 */
package com.nortetix.fmapi;

import java.io.IOException;

public class GetDatabaseFilteringRequest extends AdminAPIRequest<DatabaseFilteringSettings> {
    @Override
    protected ExecuteResult<DatabaseFilteringSettings> _execute(AdminClient client) throws IOException {
        return defaultSend(client, "GET", "/fmi/admin/api/v2/fmclients/databasevisibility", "Getting database filtering settings", DatabaseFilteringSettings::new);
    }
}
