package com.nortetix.license.client;

/**
 * Turns a licence string into the payload bytes it carries, after checking the string's integrity.
 */
public interface LicenseDecryptor {
    /**
     * @param licenseString the licence string as entered, algorithm letter first
     * @return the payload of the licence string, without its checksum
     * @throws InvalidLicenseException if the string is empty, of an unsupported kind, or fails its checksum
     */
    byte[] payloadForLicenseString(String licenseString) throws InvalidLicenseException;
}
