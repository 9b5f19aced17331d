/*
 * Immutable, JSON-bound schedule operation describing a FileMaker script to run: the target
 * database, the script name and optional parameter, the account and password to run it under, and
 * optional auto-abort and timeout settings. Jackson builds it through the annotated constructor,
 * and toString prints every setting while hiding the password.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jetbrains.annotations.Nullable;

/**
 * Schedule operation that runs a FileMaker script.
 */
public class FileMakerScriptType extends ScheduleOperation {
    private final String resource;
    private final String fmScriptName;
    /**
     * Null when no script parameter was supplied.
     */
    private final @Nullable String fmScriptParam;
    private final String fmScriptAccount;
    private final String fmScriptPassword;
    /**
     * Null means the setting was not given; no default is applied here.
     */
    private final @Nullable Boolean autoAbort;
    private final @Nullable Integer timeout;

    /**
     * The JSON key "resource" binds to the database-name parameter; nullable properties stay null
     * when their keys are absent from the JSON.
     */
    public FileMakerScriptType(@JsonProperty("resource") String fmDatabaseName, @JsonProperty("fmScriptName") String fmScriptName, @JsonProperty("fmScriptParam") @Nullable String fmScriptParam,
                               @JsonProperty("fmScriptAccount") String fmScriptAccount, @JsonProperty("fmScriptPassword") String fmScriptPassword,
                               @JsonProperty("autoAbort") @Nullable Boolean autoAbort, @JsonProperty("timeout") @Nullable Integer timeout) {
        this.resource = fmDatabaseName;
        this.fmScriptName = fmScriptName;
        this.fmScriptParam = fmScriptParam;
        this.fmScriptAccount = fmScriptAccount;
        this.fmScriptPassword = fmScriptPassword;
        this.autoAbort = autoAbort;
        this.timeout = timeout;
    }

    public String getResource() {
        return resource;
    }

    public String getFmScriptName() {
        return fmScriptName;
    }

    public @Nullable String getFmScriptParam() {
        return fmScriptParam;
    }

    public String getFmScriptAccount() {
        return fmScriptAccount;
    }

    public String getFmScriptPassword() {
        return fmScriptPassword;
    }

    public @Nullable Boolean getAutoAbort() {
        return autoAbort;
    }

    public @Nullable Integer getTimeout() {
        return timeout;
    }

    @Override
    public String toString() {
        // The password prints as **** when set and as null when absent, so the password text
        // itself never appears in this string.
        return "FileMakerScriptType{" +
                "resource='" + resource + '\'' +
                ", fmScriptName='" + fmScriptName + '\'' +
                ", fmScriptParam='" + fmScriptParam + '\'' +
                ", fmScriptAccount='" + fmScriptAccount + '\'' +
                ", fmScriptPassword='" + (fmScriptPassword == null ? null : "****") + '\'' +
                ", autoAbort=" + autoAbort +
                ", timeout=" + timeout +
                '}';
    }
}
