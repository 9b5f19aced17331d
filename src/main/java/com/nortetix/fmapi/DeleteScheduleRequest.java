package com.nortetix.fmapi;

import java.io.IOException;

/**
 * Deletes a schedule by its numeric id through the Admin API. The result mapper ignores the reply
 * JSON, so parsing yields null.
 */
public class DeleteScheduleRequest
    extends AdminAPIRequest<Void>
{
    private final int scheduleId;

    public DeleteScheduleRequest(int scheduleId)
    {
        this.scheduleId = scheduleId;
    }

    @Override
    protected ExecuteResult<Void> _execute(AdminClient client)
        throws IOException
    {
        return defaultSend(client, "DELETE", "/fmi/admin/api/v2/schedules/"+scheduleId, "Delete schedule "+scheduleId, resultJson -> null);
    }
}
