/*
 * Holds the values a client sends at the start of a sync as public, mutable fields, and derives a
 * few values from them: a numeric script version, the kind of FileMaker application, and whether
 * the FileMaker version meets a minimum. getScriptVersionNumeric rewrites version in place and may
 * set usesCommaNumericDelimiter, so calling it changes state that other code reads afterwards.
 */
package com.nortetix.mirror.config.server.http;

import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class InitialRequest {
    private static final Logger log = Logger.getLogger(InitialRequest.class.getName());

    public String version;
    /**
     * Stands for databaseVersion. Do not confuse with the FileMaker version of the application ("client version")
     */
    public String databaseVersion;
    public String clientName;
    public String databaseId;
    public String lastSyncWrite;
    public String lastSuccessfulSync;
    public String lastSuccessfulTimestamp;
    public String formatTime;
    public String numericFormat;
    public String machineName;
    public String accountname;
    public String username;
    @Deprecated
    public String password;
    public String usertoken;
    public String platform;
    public String scriptCreationDate;
    public String dbDownloadDate;
    public String mostRecentDeletion;
    public String msRecordCreationDate;
    public Long syncDataResetTimestamp;
    /**
     * Stays false until getScriptVersionNumeric finds a comma in version.
     */
    public boolean usesCommaNumericDelimiter = false;
    public String clientTime;
    public String clientTimeUTC;
    public String configurationId;
    public String scriptName;
    public String configurationName;
    @Deprecated(since="Get rid of this when we no longer need pre-6 support")
    @Nullable
    public Map<String,TableProperties> tables;
    public String deviceId;
    public List<String> macAddresses;
    public String clientIpAddress;
    public List<OperationResponse> lastInsertResult;
    public String lastInsertTable;
    public String applicationVersion;
    public String pingTime;
    public int fmVersion;
    public String passwordToken;
    public String syncStartId;
    public String sessionId;

    /**
     * These start as empty strings rather than null.
     */
    public String didInsert = "";
    public String didUpdate = "";
    public String willDelete = "";
    public String deferredFlush = "";

    public String hubTransactions = "";
    public String spokeTransactions = "";

    /**
     * Example: "6,12" becomes "6.12" with the comma flag set, returning 6.12f; "v6.1b" is stripped
     * to "6.1" with a warning logged. Semicolons survive the strip, and Float.parseFloat rejects
     * them with NumberFormatException; a null version throws NullPointerException.
     */
    public float getScriptVersionNumeric() {
        if (version.indexOf(',') >= 0) {
            usesCommaNumericDelimiter = true;
            version = version.replace(',', '.');
        }
        String strippedVersion = version.replaceAll("[^0-9;.]", "");
        if (!strippedVersion.equals(version)) {
            log.warning("Version from client (" + version + ") included invalid characters; converted to (" + strippedVersion + ")");
            version = strippedVersion;
        }
        return Float.parseFloat(version);
    }

    public enum FileMakerType {
        pro,
        go,
        server,
        unknown
    }

    /**
     * Tests applicationVersion case-insensitively in this order: prefix "go_" gives go, prefix
     * "pro " gives pro, and containing "data api" gives server; null or anything else gives
     * unknown.
     */
    @NotNull
    public FileMakerType getFileMakerType() {
        if (applicationVersion == null) {
            return FileMakerType.unknown;
        } else if (applicationVersion.toLowerCase().startsWith("go_")) {
            return FileMakerType.go;
        } else if (applicationVersion.toLowerCase().startsWith("pro ")) {
            return FileMakerType.pro;
        } else if (applicationVersion.toLowerCase().contains("data api")) {
            return FileMakerType.server;
        } else {
            return FileMakerType.unknown;
        }
    }

    /**
     * Includes only identifying and timing fields; password, passwordToken and sessionId are left
     * out.
     */
    @Override
    public String toString() {
        return "InitialRequest{" +
                "clientName='" + clientName + '\'' +
                ", databaseId='" + databaseId + '\'' +
                ", syncStartId='" + syncStartId + '\'' +
                ", userToken='" + usertoken + '\'' +
                ", username='" + username + '\'' +
                ", clientIpAddress='" + clientIpAddress + '\'' +
                ", clientVersion='" + version + '\'' +
                ", fmVersion='" + fmVersion + '\'' +
                ", pingTime='" + pingTime + '\'' +
                ", msRecordCreationDate='" + msRecordCreationDate + '\'' +
                ", dbDownloadDate='" + dbDownloadDate + '\'' +
                ", tables=" + tables +
                '}';
    }

    /** Checks the FileMaker version to see if it's "at least" this version number. Input formatted like "20.5.3". */
    public boolean filemakerVersionIsAtLeast(@NotNull String requiredVersion) {
        // Segments are compared from the left, and the first unequal one decides: actual "20.5.3"
        // against "20.4" has delta 1 in the second segment, so the result is true, and "19.6"
        // against "20" is false at once.
        String[] requiredSegments = requiredVersion.split("\\.");
        // A null applicationVersion throws NullPointerException; non-digits are removed from each
        // actual segment before parsing, so "Pro 21" reads as 21, while a segment with no digits
        // throws NumberFormatException.
        String[] actualSegments = applicationVersion.split("\\.");
        for (int n = 0; n < requiredSegments.length; n++) {
            // A shorter actual version counts as lower: "20" against "20.1" is false.
            if (n == actualSegments.length) {
                return false;
            }
            int delta = Integer.parseInt(actualSegments[n].replaceAll("\\D+", "")) - Integer.parseInt(requiredSegments[n]);
            if (delta > 0) {
                return true;
            }
            if (delta < 0) {
                return false;
            }
        }
        // Every required segment matched, even if actual is longer: "20.1.2" against "20.1" is
        // true.
        return true;
    }
}
