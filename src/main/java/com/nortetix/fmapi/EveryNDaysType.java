/*
 * A fixed schedule frequency that repeats every dailyDays days from a start timestamp, with an
 * optional end date and an optional repeatTask. Jackson builds it through the annotated
 * constructor, matching each JSON property by name. Getters expose the values, and toString lists
 * all four.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

import org.jetbrains.annotations.Nullable;

public class EveryNDaysType
        extends ScheduleFrequency
{
    /**
     * No pattern is set here, so the ObjectMapper's own Date handling applies to the start
     * timestamp.
     */
    private final Date startTimeStamp;
    private final int dailyDays;
    /**
     * The end date is read and written as a date-only string, so any time of day is dropped. No
     * time zone is given, so Jackson's default of UTC applies.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd")
    private final Date endDate;
    private final RepeatTask repeatTask;

    /**
     * dailyDays is a primitive int. Under Jackson's default settings, a missing value becomes 0,
     * while endDate and repeatTask may be null.
     */
    public EveryNDaysType(@JsonProperty("startTimeStamp") Date startTimeStamp, @JsonProperty("dailyDays") int dailyDays,
                          @JsonProperty("endDate") @Nullable Date endDate, @JsonProperty("repeatTask") @Nullable RepeatTask repeatTask)
    {
        this.startTimeStamp = startTimeStamp;
        this.dailyDays = dailyDays;
        this.endDate = endDate;
        this.repeatTask = repeatTask;
    }

    public Date getStartTimeStamp()
    {
        return startTimeStamp;
    }

    public int getDailyDays()
    {
        return dailyDays;
    }

    public Date getEndDate()
    {
        return endDate;
    }

    public RepeatTask getRepeatTask()
    {
        return repeatTask;
    }

    @Override
    public String toString()
    {
        return "EveryNDaysType{" +
            "startTimeStamp=" + startTimeStamp +
            ", dailyDays=" + dailyDays +
            ", endDate=" + endDate +
            ", repeatTask=" + repeatTask +
            '}';
    }
}
