/*
 * Posts a new schedule to the Admin API, first trimming the clone flags of its backup type to suit
 * the server version, then converts the returned schedule node back into a Schedule.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class CreateScheduleRequest extends AdminAPIRequest<Schedule> {
    private final Schedule schedule;

    public CreateScheduleRequest(Schedule schedule) {
        this.schedule = schedule;
    }

    @Override
    protected ExecuteResult<Schedule> _execute(AdminClient client) throws IOException {
        ObjectNode json = objectMapper.valueToTree(schedule);
        MetadataResponse metadata = client.getMetadata();
        if (schedule.getBackupType() != null) {
            // On 20.0 or later only one clone flag is sent: cloneOnly drops clone, an explicit
            // clone of true drops cloneOnly, and otherwise both stay. Older servers never get
            // cloneOnly.
            if (metadata.isVersionAtLeast(20, 0)) {
                if (schedule.getBackupType().isCloneOnly()) {
                    ((ObjectNode) json.at("/backupType")).remove("clone");
                } else if (Boolean.TRUE.equals(schedule.getBackupType().isClone())) {
                    ((ObjectNode) json.at("/backupType")).remove("cloneOnly");
                }
            } else {
                ((ObjectNode) json.at("/backupType")).remove("cloneOnly");
            }
        }

        String payloadString = json.toPrettyString();
        String urlSuffix = schedule.getUrlSuffix();
        // The schedule's URL suffix completes the route, and the reply's /schedule node becomes
        // the result.
        return super.defaultSend(client, "POST", "/fmi/admin/api/v2/schedules/" + urlSuffix, payloadString.getBytes(StandardCharsets.UTF_8),
                "Create schedule", resultJson -> objectMapper.convertValue(resultJson.at("/schedule"), Schedule.class));
    }
}
