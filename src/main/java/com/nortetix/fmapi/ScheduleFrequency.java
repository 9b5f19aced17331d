package com.nortetix.fmapi;

/**
 * Base class for the schedule frequency types
 */
public class ScheduleFrequency {
}
