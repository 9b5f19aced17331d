/*
 * Holds one weekly schedule setting (selected weekdays, a start timestamp, an optional end date
 * and a repeat task) that Jackson can build from JSON through the annotated constructor. Every
 * field is final and is read back through plain getters.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class WeeklyType extends ScheduleFrequency {

    public enum DayName {
        SUN, MON, TUE, WED, THU, FRI, SAT
    }

    private final List<DayName> daysOfTheWeek;
    private final Date startTimeStamp;
    private final Date endDate;
    private final RepeatTask repeatTask;

    /**
     * Jackson matches each argument to the JSON property named in its annotation; endDate may be
     * null.
     */
    public WeeklyType(@JsonProperty("daysOfTheWeek") List<DayName> daysOfTheWeek,
                      @JsonProperty("startTimeStamp") Date startTimeStamp,
                      @JsonProperty("endDate") @Nullable Date endDate,
                      @JsonProperty("repeatTask") RepeatTask repeatTask) {
        // The list is stored as given, not copied, so later changes to the caller's list show
        // through getDaysOfTheWeek.
        this.daysOfTheWeek = daysOfTheWeek;
        this.startTimeStamp = startTimeStamp;
        this.endDate = endDate;
        this.repeatTask = repeatTask;
    }

    public List<DayName> getDaysOfTheWeek() {
        return daysOfTheWeek;
    }

    public Date getStartTimeStamp() {
        return startTimeStamp;
    }

    /**
     * Returns null when no end date was supplied.
     */
    public Date getEndDate() {
        return endDate;
    }

    public RepeatTask getRepeatTask() {
        return repeatTask;
    }

    @Override
    public String toString() {
        return "WeeklyType{" + "daysOfTheWeek=" + daysOfTheWeek + ", startTimeStamp=" + startTimeStamp + ", endDate=" + endDate + ", repeatTask=" + repeatTask + '}';
    }
}
