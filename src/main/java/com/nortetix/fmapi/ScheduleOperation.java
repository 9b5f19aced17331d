package com.nortetix.fmapi;

/**
 * Base class for the operation-specific schedule types
 */
public class ScheduleOperation {
}
