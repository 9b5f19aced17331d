/*
 * A checked exception whose public constructors all pass to one private constructor. Each fills in
 * whichever of key, registered-to name, licence and cause its caller has, and leaves the rest
 * null. The License form takes the key and name from the licence itself.
 */
package com.nortetix.license.client;

/**
 * Thrown when a licence key cannot be decoded, does not belong to the registered-to name, or does
 * not permit what was asked. Carries the key, the name or the decoded {@link License} it is about,
 * whichever the thrower had.
 */
public class InvalidLicenseException extends Exception {
    /**
     * null when the thrower had no key.
     */
    private final String licenseKey;
    private final String registeredTo;
    private final License license;

    public InvalidLicenseException(String message, String licenseKey) {
        this(message, licenseKey, null, null, null);
    }

    public InvalidLicenseException(String message, String licenseKey, Throwable cause) {
        this(message, licenseKey, null, null, cause);
    }

    public InvalidLicenseException(String message, String licenseKey, String registeredTo) {
        this(message, licenseKey, registeredTo, null, null);
    }

    public InvalidLicenseException(String message, License license) {
        // A null licence leaves key and name null rather than failing while the exception is being
        // built.
        this(message, license == null ? null : license.getEncryptedKey(), license == null ? null : license.getRegisteredTo(), license, null);
    }

    /**
     * The single place the fields are set; the message and cause go to Exception.
     */
    private InvalidLicenseException(String message, String licenseKey, String registeredTo, License license, Throwable cause) {
        super(message, cause);
        this.licenseKey = licenseKey;
        this.registeredTo = registeredTo;
        this.license = license;
    }

    /**
     * @return the licence key this exception is about, or null
     */
    public String getLicenseKey() {
        return licenseKey;
    }

    /**
     * @return the registered-to name this exception is about, or null
     */
    public String getRegisteredTo() {
        return registeredTo;
    }

    /**
     * @return the decoded licence this exception is about, or null when there was none
     */
    public License getLicense() {
        return license;
    }
}
