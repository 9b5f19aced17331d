/*
 * Immutable repeat setting for a schedule, read from JSON through the annotated constructor: a
 * unit of minutes or hours, how many units between runs, and an end time of day as text.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.jetbrains.annotations.Nullable;

public class RepeatTask {
    public enum RepeatType { MINUTES, HOURS }

    private final RepeatType repeatInterval;
    private final int repeatFrequency;
    private final String endTime;

    public RepeatTask(@JsonProperty("repeatInterval") RepeatType repeatInterval,
                      @JsonProperty("repeatFrequency") int repeatFrequency,
                      @JsonProperty("endTime") @Nullable String endTime) {
        this.repeatInterval = repeatInterval;
        this.repeatFrequency = repeatFrequency;

        // A missing or null endTime becomes "23:59:59"; any given string is kept without checking
        // its format.
        if (endTime == null) {
            this.endTime = "23:59:59";
        } else {
            this.endTime = endTime;
        }
    }

    public RepeatType getRepeatInterval() {
        return repeatInterval;
    }

    public int getRepeatFrequency() {
        return repeatFrequency;
    }

    public String getEndTime() {
        return endTime;
    }

    @Override
    public String toString() {
        return "RepeatTask{" +
                "repeatInterval=" + repeatInterval +
                ", repeatFrequency=" + repeatFrequency +
                ", endTime='" + endTime + '\'' +
                '}';
    }
}
