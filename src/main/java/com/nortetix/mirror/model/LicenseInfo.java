/*
 * Carries license details returned to clients: registration, limits, devices and messages. Three
 * constructors fill the final fields: one for a valid license, one built from an
 * InvalidLicenseException, and a private no-argument one with empty defaults. syncDataSize and
 * auditLogSize are the only mutable fields; they stay 0 until their setters are called after
 * construction. equals and hashCode compare the same set of fields, which leaves out
 * maxReleaseDate and orderId.
 */
package com.nortetix.mirror.model;

import com.nortetix.license.client.InvalidLicenseException;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class LicenseInfo implements Serializable {
    /**
     * Java serialization rejects streams written with a different value, so field changes that
     * break compatibility need this bumped.
     */
    private static final long serialVersionUID = 2L;

    /**
     * The list is kept by reference as passed in, and getDevices returns that same list.
     */
    private final List<com.nortetix.mirror.model.Device> devices;
    private final String maxDeviceMessage;
    private final String generalLicenseInfo;
    private final String licenseKey;
    private final String registeredToName;
    private final boolean demo;
    private final String errorMessage;
    private final int deviceLimit;
    private final int configurationCountLimit;
    private final long maxReleaseDate;
    private final int orderId;
    private long syncDataSize;
    private long auditLogSize;

    /**
     * A null errorMessage marks this as a valid license. Note that deviceLimit comes before
     * configurationCountLimit in the parameter list.
     */
    public LicenseInfo(List<com.nortetix.mirror.model.Device> devices, String maxDeviceMessage, String generalLicenseInfo,
                       String licenseKey, String registeredToName, boolean demo, int deviceLimit,
                       int configurationCountLimit, long maxReleaseDate, int orderId) {
        this.devices = devices;
        this.maxDeviceMessage = maxDeviceMessage;
        this.generalLicenseInfo = generalLicenseInfo;
        this.licenseKey = licenseKey;
        this.registeredToName = registeredToName;
        this.demo = demo;
        this.configurationCountLimit = configurationCountLimit;
        this.deviceLimit = deviceLimit;
        this.errorMessage = null;
        this.maxReleaseDate = maxReleaseDate;
        this.orderId = orderId;
    }

    /**
     * Keeps the devices but fills both message fields with the exception message. Limits are 0,
     * maxReleaseDate and orderId are -1, and key and name are null.
     */
    public LicenseInfo(List<com.nortetix.mirror.model.Device> devices, InvalidLicenseException ex) {
        this.devices = devices; // we may have devices, just nothing else
        this.errorMessage = ex.getMessage();
        this.configurationCountLimit = 0;
        this.deviceLimit = 0;
        this.maxDeviceMessage = this.generalLicenseInfo = ex.getMessage();
        this.licenseKey = null;
        this.registeredToName = null;
        this.demo = false;
        // With -1 here, toString shows the date one millisecond before the Unix epoch.
        this.maxReleaseDate = -1;
        this.orderId = -1;
    }

    @SuppressWarnings("unused")
    private LicenseInfo() {
        this.devices = null;
        this.maxDeviceMessage = null;
        this.generalLicenseInfo = null;
        this.licenseKey = null;
        this.registeredToName = null;
        this.demo = false;
        this.errorMessage = null;
        this.deviceLimit = 0;
        this.configurationCountLimit = 0;
        this.maxReleaseDate = -1;
        this.orderId = -1;
    }

    public List<com.nortetix.mirror.model.Device> getDevices() {
        return devices;
    }

    public String getMaxDeviceMessage() {
        return maxDeviceMessage;
    }

    public String getGeneralLicenseInfo() {
        return generalLicenseInfo;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public String getRegisteredToName() {
        return registeredToName;
    }

    public boolean isDemo() {
        return demo;
    }

    /**
     * Sizes are in bytes and are included in equals and hashCode, so setting them after an
     * instance is placed in a hash-based collection changes its hash.
     */
    public void setSyncDataSize(long sizeInBytes) {
        this.syncDataSize = sizeInBytes;
    }

    public long getSyncDataSize() {
        return syncDataSize;
    }

    public void setAuditLogSize(long sizeInBytes) {
        this.auditLogSize = sizeInBytes;
    }

    public long getAuditLogSize() {
        return auditLogSize;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public int getDeviceLimit() {
        return deviceLimit;
    }

    public int getConfigurationCountLimit() {
        return configurationCountLimit;
    }

    public long getMaxReleaseDate() {
        return maxReleaseDate;
    }

    @Override
    public String toString() {
        // Turns maxReleaseDate into a Date and prints only the date, name, orderId, key and demo
        // flag; devices, limits and messages are not shown.
        return "LicenseInfo{" + "maxReleaseDate=" + new Date(maxReleaseDate) + ", registeredToName='" + registeredToName + '\'' +
                ", orderId=" + orderId + ", licenseKey='" + licenseKey + '\'' + ", demo=" + demo + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LicenseInfo that = (LicenseInfo) o;
        // Two instances that differ only in maxReleaseDate or orderId compare equal.
        return demo == that.demo && deviceLimit == that.deviceLimit && configurationCountLimit == that.configurationCountLimit
                && syncDataSize == that.syncDataSize && auditLogSize == that.auditLogSize
                && Objects.equals(devices, that.devices) && Objects.equals(maxDeviceMessage, that.maxDeviceMessage)
                && Objects.equals(generalLicenseInfo, that.generalLicenseInfo) && Objects.equals(licenseKey, that.licenseKey)
                && Objects.equals(registeredToName, that.registeredToName) && Objects.equals(errorMessage, that.errorMessage);
    }

    @Override
    public int hashCode() {
        // Uses exactly the fields equals compares, so equal instances share a hash code.
        return Objects.hash(devices, maxDeviceMessage, generalLicenseInfo, licenseKey, registeredToName, demo, errorMessage,
                deviceLimit, configurationCountLimit, syncDataSize, auditLogSize);
    }
}
