/*
 * Starts an Admin API schedule by sending a PATCH that sets its status to RUNNING, optionally
 * naming a backup target, and hands defaultSend a result handler that builds a future with
 * completionFuture. The check given to completionFuture fetches the schedule again with
 * GetScheduleRequest and returns false while it is not IDLE, true once it is IDLE with last error
 * 0, and throws DataAPIException when it is IDLE with any other error. checkCode turns a 404
 * carrying FileMaker code 1700 into MissingResourceException and lets code 1708 pass as success;
 * all other codes go to the parent check.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nortetix.fm.ErrorCodes;
import com.nortetix.io.HttpIOException;
import com.nortetix.shared.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

public class RunScheduleRequest extends AdminAPIRequest<CompletableFuture<Void>>{
    private static final Logger log = Logger.getLogger(RunScheduleRequest.class.getName());
    private final int scheduleId;
    private final String backupTarget;

    /**
     * Constructor for any type of schedule
     * @param backupTarget this can be null even if it's a backup schedule
     */
    public RunScheduleRequest(int scheduleId, @Nullable String backupTarget) {
        this.scheduleId = scheduleId;
        // A null or empty backupTarget simply leaves backupType out of the request body.
        this.backupTarget = backupTarget;
    }

    @Override
    protected ExecuteResult<CompletableFuture<Void>> _execute(AdminClient adminClient) throws IOException {
        // Build the Json for request
        var mapper = new ObjectMapper();
        ObjectNode filterRoot = mapper.createObjectNode();

        // The body always carries status RUNNING; with a target it becomes
        // {"status":"RUNNING","backupType":{"backupTarget":"..."}}.
        filterRoot.put("status", "RUNNING");

        if (!StringUtils.isEmpty(backupTarget)) {
            ObjectNode backupType = mapper.createObjectNode();
            backupType.put("backupTarget", backupTarget);
            filterRoot.set("backupType", backupType);
        }

        // Define the behavior for when we get the result JSON
        return this.defaultSend(adminClient,
                "PATCH",
                "/fmi/admin/api/v2/schedules/" + scheduleId,
                filterRoot.toString().getBytes(StandardCharsets.UTF_8),
                "Run Schedule " +scheduleId,
                (resultJson) -> completionFuture(
                        () -> {
                            // Each check sends a fresh GET for the same schedule id through the
                            // same adminClient.
                            var getScheduleRequest = new GetScheduleRequest(scheduleId);
                            ExecuteResult<Schedule> executeResult = getScheduleRequest.execute(adminClient);
                            Schedule scheduleResult = executeResult.parse();

                            // Any status other than IDLE counts as still running, so false is
                            // returned and the check is left to run again.
                            if ("IDLE".equals(scheduleResult.getStatus())) {
                                // The schedule has finished running
                                if (scheduleResult.getLastError() == 0) {
                                    return true;
                                } else {
                                    var errorMessage = ErrorCodes.getCodeAndMessage(scheduleResult.getLastError());
                                    // The exception carries the HTTP code and URL of the GET that
                                    // read the schedule, not of the PATCH that started it, plus
                                    // the schedule's last error code.
                                    var dataAPIException = new DataAPIException("FileMaker backup schedule '"
                                            +scheduleResult.getName()+"' exited with error message "
                                            +errorMessage,
                                            executeResult.getConnection().getResponseCode(),
                                            scheduleResult.getLastError().intValue(), executeResult.getConnection().getURL(),
                                            false);
                                    // The raw schedule reply is logged pretty-printed, or "<No
                                    // response>" if none was parsed, before the exception leaves
                                    // the check.
                                    log.warning("RunSchedule failed. Response from server:\n" +
                                            Optional.ofNullable(getScheduleRequest.getParsedJsonResult())
                                            .map(JsonNode::toPrettyString)
                                            .orElse("<No response>"));
                                    throw dataAPIException;
                                }
                            } else {
                                // Still running, so not done yet
                                return false;
                            }
                        }
                )
        );
    }

    @Override
    protected void checkCode(HttpURLConnection urlConnection,
                             @Nullable String messageString, int httpResponseCode, int filemakerCode,
                             JsonNode jsonNode, HttpIOException processedException, AdminClient apiClient) throws DataAPIException {
        // Only the pair 404 with 1700 maps to a missing schedule; a 404 with any other code goes
        // on to the checks below.
        if (httpResponseCode == 404 && filemakerCode == 1700) {
            throw new MissingResourceException("There is no schedule with id "+ scheduleId, httpResponseCode,
                    filemakerCode, urlConnection.getURL());
        }else if (filemakerCode == 1708) {
            // Code 1708 is not treated as an error
            return;
        }
        // Reached for every code except 1708 and the 404/1700 pair, so the usual error handling
        // still applies.
        super.checkCode(urlConnection, messageString, httpResponseCode, filemakerCode, jsonNode, processedException,
                apiClient);
    }

}
