/*
 * A subclass only so that callers can catch a licence limit apart from other licence failures; it
 * carries the licence the way the parent's License form does.
 */
package com.nortetix.license.client;

/**
 * Thrown when a valid licence does not cover one more of something it limits, such as devices.
 */
public class LicenseExceededException extends InvalidLicenseException {
    public LicenseExceededException(String message, License license) {
        super(message, license);
    }
}
