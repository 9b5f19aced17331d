/*
 * Schedule frequency for a single run, holding only its start timestamp.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class OnceType
        extends ScheduleFrequency {
    private final Date startTimeStamp;

    public OnceType(@JsonProperty("startTimeStamp") Date startTimeStamp) {
        this.startTimeStamp = startTimeStamp;
    }

    public Date getStartTimeStamp() {
        return startTimeStamp;
    }


    public String toString() {
        return "OnceType{startTimeStamp=" + startTimeStamp + '}';
    }
}
