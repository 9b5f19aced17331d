package com.nortetix.fmapi;

/**
 * The operations that can be performed in a schedule
 */
public class ScheduleType {
}
