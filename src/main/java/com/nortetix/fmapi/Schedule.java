/*
 * Models an Admin API schedule in two ways: Jackson fills every field from a server reply through
 * the annotated constructor, while Builder makes a new schedule to send, with id, lastError,
 * lastRun, nextRun and status left null. Those server-side fields have @JsonIgnore getters, so
 * they are left out when a schedule is written as JSON. In the builder path, each frequency field
 * and each operation field is set only when the builder's object is an instance of that field's
 * type, and is null otherwise. getUrlSuffix maps whichever operation is present to the path word
 * used for its endpoint.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.nortetix.shared.StringUtils;

import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

public class Schedule {
    private static final Logger log = Logger.getLogger(Schedule.class.getName());
    private final String name;
    private final boolean enabled;
    /**
     * id and lastError are boxed so that the builder path can leave them null; the JSON
     * constructor takes int and boxes them.
     */
    private final Integer id;
    private final Integer lastError;
    /**
     * Both run dates are read from the server's text by AdminApiDateDeserializer rather than by
     * Jackson's default date handling.
     */
    @JsonDeserialize(using = AdminApiDateDeserializer.class)
    private final Date lastRun;
    @JsonDeserialize(using = AdminApiDateDeserializer.class)
    private final Date nextRun;
    private final String status;

    @Nullable
    private final EveryNDaysType everyndaysType;
    @Nullable
    private final OnceType onceType;
    @Nullable
    private final WeeklyType weeklyType;


    @Nullable
    private final BackupScheduleType backupType;

    @Nullable
    private final FileMakerScriptType filemakerScriptType;

    @Nullable
    private final MessageType messageType;

    @Nullable
    private final ScriptSequenceType scriptSequenceType;

    @Nullable
    private final SystemScriptType systemScriptType;

    @Nullable
    private final VerifyType verifyType;

    /**
     * The JSON key is "sendEmail", while the Java field and getter use emailNotifications.
     */
    @JsonProperty("sendEmail")
    @Nullable
    private final List<String> emailNotifications;

    /**
     * Used by Jackson for server replies; each parameter is bound to the JSON key named in its
     * annotation, and at most one frequency and one operation object normally arrive non-null.
     */
    public Schedule(@JsonProperty("name") String name,
                    @JsonProperty("enabled") boolean enabled,
                    @JsonProperty("id") int id,
                    @JsonProperty("lastError") int lastError,
                    @JsonProperty("lastRun") @Nullable Date lastRun,
                    @JsonProperty("nextRun") @Nullable Date nextRun,
                    @JsonProperty("status") String status,
                    @JsonProperty("sendEmail") @Nullable List<String> emailNotifications,
                    @JsonProperty("everyndaysType") @Nullable EveryNDaysType everyndaysType,
                    @JsonProperty("onceType") @Nullable OnceType onceType,
                    @JsonProperty("weeklyType") @Nullable WeeklyType weeklyType,
                    @JsonProperty("backupType") @Nullable BackupScheduleType backupType,
                    @JsonProperty("filemakerScriptType") @Nullable FileMakerScriptType filemakerScriptType,
                    @JsonProperty("messageType") @Nullable MessageType messageType,
                    @JsonProperty("scriptSequenceType") @Nullable ScriptSequenceType scriptSequenceType,
                    @JsonProperty("systemScriptType") @Nullable SystemScriptType systemScriptType,
                    @JsonProperty("verifyType") @Nullable VerifyType verifyType) {
        this.name = name;
        this.enabled = enabled;
        this.id = id;
        this.lastError = lastError;
        this.lastRun = lastRun;
        this.nextRun = nextRun;
        this.status = status;
        this.emailNotifications = emailNotifications;
        this.everyndaysType = everyndaysType;
        this.onceType = onceType;
        this.weeklyType = weeklyType;
        this.backupType = backupType;
        this.filemakerScriptType = filemakerScriptType;
        this.messageType = messageType;
        this.scriptSequenceType = scriptSequenceType;
        this.systemScriptType = systemScriptType;
        this.verifyType = verifyType;
    }

    /**
     * Builder path: the server-assigned fields are null, so a schedule built here reports null
     * from getId, getStatus and the other server getters.
     */
    private Schedule(Builder builder) {
        name = builder.name;
        enabled = builder.enabled;
        id = null;
        lastError = null;
        lastRun = null;
        nextRun = null;
        status = null;
        emailNotifications = builder.emailNotifications;

        // A null frequency fails every instanceof test, so all three frequency fields stay null,
        // which the builder allows.
        everyndaysType = builder.frequency instanceof EveryNDaysType ? (EveryNDaysType) builder.frequency : null;
        onceType = builder.frequency instanceof OnceType ? (OnceType) builder.frequency : null;
        weeklyType = builder.frequency instanceof WeeklyType ? (WeeklyType) builder.frequency : null;

        // Only the field whose type matches the operation's runtime class is set, for example a
        // VerifyType operation sets only verifyType.
        backupType = builder.operation instanceof BackupScheduleType ? (BackupScheduleType) builder.operation : null;
        filemakerScriptType = builder.operation instanceof FileMakerScriptType ? (FileMakerScriptType) builder.operation : null;
        messageType = builder.operation instanceof MessageType ? (MessageType) builder.operation : null;
        scriptSequenceType = builder.operation instanceof ScriptSequenceType ? (ScriptSequenceType) builder.operation : null;
        systemScriptType = builder.operation instanceof SystemScriptType ? (SystemScriptType) builder.operation : null;
        verifyType = builder.operation instanceof VerifyType ? (VerifyType) builder.operation : null;
    }

    public String getName() {
        return name;
    }

    @JsonIgnore
    public Integer getId() {
        return id;
    }

    @JsonIgnore
    public Integer getLastError() {
        return lastError;
    }

    @Nullable
    @JsonIgnore
    public Date getLastRun() {
        return lastRun;
    }

    @Nullable
    @JsonIgnore
    public Date getNextRun() {
        return nextRun;
    }

    @JsonIgnore
    public String getStatus() {
        return status;
    }

    @Nullable
    public BackupScheduleType getBackupType() {
        return backupType;
    }

    @Nullable
    public FileMakerScriptType getFilemakerScriptType() {
        return filemakerScriptType;
    }

    @Nullable
    public MessageType getMessageType() {
        return messageType;
    }

    @Nullable
    public ScriptSequenceType getScriptSequenceType() {
        return scriptSequenceType;
    }

    @Nullable
    public SystemScriptType getSystemScriptType() {
        return systemScriptType;
    }

    @Nullable
    public VerifyType getVerifyType() {
        return verifyType;
    }


    @Nullable
    public EveryNDaysType getEveryndaysType() {
        return everyndaysType;
    }

    @Nullable
    public OnceType getOnceType() {
        return onceType;
    }

    @Nullable
    public WeeklyType getWeeklyType() {
        return weeklyType;
    }

    @Nullable
    public List<String> getEmailNotifications() {
        return emailNotifications;
    }

    public boolean getEnabled() {
        return enabled;
    }

    @Override
    public String toString() {
        return "Schedule{" +
                "name='" + name + '\'' +
                ", enabled=" + enabled +
                ", id=" + id +
                ", lastError=" + lastError +
                ", lastRun=" + lastRun +
                ", nextRun=" + nextRun +
                ", status='" + status + '\'' +
                ", backupType=" + backupType +
                ", everyndaysType=" + everyndaysType +
                ", emailNotifications=" + emailNotifications +
                '}';
    }

    /**
     * Checks the operation fields in a fixed order, backup first and verify last, so the first
     * non-null one decides the suffix. A schedule with no operation object, such as a reply that
     * omits all six, throws IllegalStateException.
     */
    @JsonIgnore
    public String getUrlSuffix() {
        if (backupType != null) {
            return "backup";
        } else if (filemakerScriptType != null) {
            return "filemakerscript";
        } else if (messageType != null) {
            return "message";
        } else if (scriptSequenceType != null) {
            return "scriptsequence";
        } else if (systemScriptType != null) {
            return "systemscript";
        } else if (verifyType != null) {
            return "verify";
        } else {
            throw new IllegalStateException("All of the operation types are null");
        }
    }

    /**
     * Collects the pieces for a new schedule; enabled starts false and emailNotifications starts
     * null until the with-methods set them.
     */
    public static class Builder {
        private final String name;
        private boolean enabled;
        private final ScheduleOperation operation;
        @Nullable
        private final ScheduleFrequency frequency;
        @Nullable
        private List<String> emailNotifications;

        public Builder(String name, ScheduleOperation operation, @Nullable ScheduleFrequency frequency) {
            // The name goes through StringUtils.truncate with a limit of 100 before it is stored.
            this.name = StringUtils.truncate(name, 100);
            this.operation = operation;
            this.frequency = frequency;
        }

        public Builder withEnabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        /**
         * The list is kept as given, and every Schedule built from this builder shares that same
         * reference.
         */
        public Builder withEmailNotifications(List<String> emailNotifications) {
            this.emailNotifications = emailNotifications;
            return this;
        }

        /**
         * Each call makes a new Schedule from the builder's current values, so one builder can
         * produce several schedules.
         */
        public Schedule build() {
            return new Schedule(this);
        }
    }
}
