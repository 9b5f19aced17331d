/*
 * Like its parent's License form, it carries the licence whose network check could not be made, so
 * callers can still read it.
 */
package com.nortetix.license.client;

/**
 * Thrown when the licence has to be confirmed over the network and no network connection was
 * available to do so.
 */
public class OfflineLicenseException extends InvalidLicenseException {
    public OfflineLicenseException(String message, License license) {
        super(message, license);
    }
}
