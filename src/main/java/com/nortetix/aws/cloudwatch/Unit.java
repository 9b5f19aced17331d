/*
 * Maps each CloudWatch unit constant to the string sent to the service. That string equals the
 * constant's name except for the per-second units, which spell out a slash.
 */
package com.nortetix.aws.cloudwatch;

import com.fasterxml.jackson.annotation.JsonValue;

/**
 * CloudWatch's standard units. toString gives the name CloudWatch uses, which is also what Jackson
 * writes.
 */
public enum Unit {
    Seconds("Seconds"),
    Microseconds("Microseconds"),
    Milliseconds("Milliseconds"),
    Bytes("Bytes"),
    Kilobytes("Kilobytes"),
    Megabytes("Megabytes"),
    Gigabytes("Gigabytes"),
    Terabytes("Terabytes"),
    Bits("Bits"),
    Kilobits("Kilobits"),
    Megabits("Megabits"),
    Gigabits("Gigabits"),
    Terabits("Terabits"),
    Percent("Percent"),
    Count("Count"),
    /**
     * BytesPerSecond is sent as "Bytes/Second" and never as its constant name.
     */
    BytesPerSecond("Bytes/Second"),
    KilobytesPerSecond("Kilobytes/Second"),
    MegabytesPerSecond("Megabytes/Second"),
    GigabytesPerSecond("Gigabytes/Second"),
    TerabytesPerSecond("Terabytes/Second"),
    BitsPerSecond("Bits/Second"),
    KilobitsPerSecond("Kilobits/Second"),
    MegabitsPerSecond("Megabits/Second"),
    GigabitsPerSecond("Gigabits/Second"),
    TerabitsPerSecond("Terabits/Second"),
    CountPerSecond("Count/Second"),
    None("None");

    /**
     * The exact string CloudWatch expects, returned by toString.
     */
    private final String awsName;

    Unit(String awsName) {
        this.awsName = awsName;
    }

    @JsonValue
    @Override
    public String toString() {
        return awsName;
    }
}
