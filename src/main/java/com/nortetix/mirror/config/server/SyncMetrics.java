package com.nortetix.mirror.config.server;

import java.util.Date;

/**
 * This class represents the schema of the JSON object that is sent in from the client
 * in order to store metrics about the sync.
 */
public record SyncMetrics(
        String syncStartId,
        long start, // in milliseconds
        String startLocalTime,
        String endLocalTime,
        long durationMilliseconds,
        String configurationName,
        String javaVersion,
        String osName,
        String registeredTo,
        Integer orderID,
        String maxReleaseDate,
        float serverVersion,
        int tableCount,
        int affectedNodesCount,
        boolean initialSync, // tells whether or not it was an initial or incremental sync request.

        // deletions
        int deletionScanCount,
        long scannedRecordCount,
        long deletionActualCount,
        long deletionWastedScanCount,
        long deletionWastedActualCount,
        int fullDeletionScanCount,
        int deletionMismatchCount,

        long allHubCount,
        long allSpokeCount,

        int conflictCount,
        int simultaneousSyncCount,
        Long syncDataSizeOnDisk,
        boolean recoveryMode,

        // Timers
        long hubReadTime,
        long hubDeleteTime,
        long hubInsertTime,
        long hubUpdateTime,
        long hubScanTime,

        long spokeReadTime,
        long spokeDeleteTime,
        long spokeInsertTime,
        long spokeUpdateTime,
        long spokeScanTime,

        int warningCount,
        int processingCores,
        long endingFreeMem,
        long endingMaxMem,
        long endingTotalMem,
        Database hubDatabase,
        Database spokeDatabase,
        Problem problem,
        ShortResult syncResult,
        String summary
)
{
    // The same per-side shape is used for both hubDatabase and spokeDatabase. It holds the insert,
    // update and delete counts for that side.
    public record Database(
            String type,
            int insertCount,
            int updateCount,
            int deleteCount,
            FileMakerInfo fileMakerInfo
            )
    {

        /**
         * timeOffset is hub time minus spoke time, so a positive value means the hub clock is
         * ahead. For example, a hub 5 units ahead gives 5. Boxed fields such as scriptVersion,
         * fmVersion and pingTime can hold null, while primitive fields cannot.
         */
        public record FileMakerInfo(
                String clientToken,
                String name,
                String accountName,
                Float scriptVersion,
                Date spokeCopyTimestamp,
                String msRecordCreationDate,
                Integer fmVersion,
                // additional metering
                Integer pingTime,           // in ms
                String platform,
                String deviceId,
                long requestBytes,
                long responseBytes,
                int requestCount,
                int retryCount,
                long timeOffset // hub time - spoke time
        )
        {
        }

    }

    /**
     * Problem is the description of a <b>single</b> problem that the sync encountered, or
     * null if no problems were encountered.
     */
    public record Problem(
        String firstFailureMessage,
        String failureCode
) {}

    // These constant names form part of the client's JSON schema for syncResult. Renaming one
    // changes which values that schema accepts.
    public enum ShortResult
    {
        success,
        warning,
        userAborted,
        conflict,
        error
    }
}
