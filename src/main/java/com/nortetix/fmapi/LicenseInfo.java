/*
 * Builds a read-only snapshot of license details from an Admin API JSON response. Each numeric or
 * text field gets a fixed default when it is absent. The two timestamps are parsed to Date, and
 * they become null when they are absent, all-zero or unparseable. Parsing errors are logged and
 * never stop construction.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.JsonNode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * License details read from a JSON node, or from its "data" child when present.
 **/
public class LicenseInfo {
    /**
     * Shared by every instance and exposed through getLog.
     */
    private static final Logger log = Logger.getLogger(LicenseInfo.class.getName());
    private final int computerSize;
    private final int concurrentUserCount;
    private final int coreUserCount;
    private final int dataAPIGigabyteLimit;
    /**
     * Read from Data_API_Unit, kept next to dataAPIGigabyteLimit.
     */
    private final int dataAPIGigabyteUnit;
    private final int dataSize;
    private final int namedUserCount;
    private final int networksSize;
    private final String productName;
    private final String productVersion;
    private final int publishingEngine;
    private final String purchaseId;
    private final String purchaseType;
    private final int sharedFilesLimit;
    private final int xdbc;
    /**
     * Null when the source field is absent, all-zero or unparseable.
     */
    @Nullable
    private final Date annualResetDate;
    @Nullable
    private final Date expirationDate;

    /**
     * Package-private, so instances are only built inside this package from a response node.
     */
    LicenseInfo(JsonNode node) {
        // Accepts either the whole response or its data object. With a data child present, every
        // field below is read from inside it.
        JsonNode licenseNode = node.get("data") == null ? node : node.get("data");
        // at() with a pointer yields a missing node for an absent field, so asInt returns the
        // given default; here the default is 0.
        this.computerSize = licenseNode.at("/Computer_Size").asInt(0);
        this.concurrentUserCount = licenseNode.at("/Concurrent_User").asInt(0);
        this.coreUserCount = licenseNode.at("/Core_User").asInt(0);
        this.dataAPIGigabyteLimit = licenseNode.at("/Data_API_Size").asInt(0);
        this.dataAPIGigabyteUnit = licenseNode.at("/Data_API_Unit").asInt(0);
        this.dataSize = licenseNode.at("/Data_Size").asInt(0);
        this.namedUserCount = licenseNode.at("/Named_User").asInt(0);
        this.networksSize = licenseNode.at("/Networks_Size").asInt(0);
        // Text fields default to Server and 21 when absent.
        this.productName = licenseNode.at("/Product_Name").asText("Server");
        this.productVersion = licenseNode.at("/Product_Version").asText("21");
        // Defaults to 1 rather than 0.
        this.publishingEngine = licenseNode.at("/Publishing_Engine").asInt(1);
        // Without a default, an absent purchase id or type stays null.
        this.purchaseId = licenseNode.at("/Purchase_ID").asText(null);
        this.purchaseType = licenseNode.at("/Purchase_Type").asText(null);
        // Defaults to 125 when the field is absent.
        this.sharedFilesLimit = licenseNode.at("/Shared_Files").asInt(125);
        this.xdbc = licenseNode.at("/xDBC").asInt(0);
        // A single SimpleDateFormat, used only by the two parses below within this constructor. It
        // has no zone set, so times are read in the JVM default zone.
        SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        // Missing field gives an empty Optional. A null from parseTimestamp also empties it
        // through map, so both cases end as null.
        this.annualResetDate = Optional.ofNullable(licenseNode.at("/Annual_Reset_Date").asText(null)).map(dateString -> parseTimestamp(timestampFormat, dateString)).orElse(null);
        this.expirationDate = Optional.ofNullable(licenseNode.at("/Expiration_Time").asText(null)).map(dateString -> parseTimestamp(timestampFormat, dateString)).orElse(null);
    }

    @Nullable
    private Date parseTimestamp(SimpleDateFormat timestampFormat, String timestampString) {
        // The all-zero value is caught before parsing. The format is lenient by default and would
        // otherwise roll it into a real date instead of failing.
        if ("0000-00-00T00:00:00".equals(timestampString)) return null;
        try {
            // parse(String) needs no match for the whole text, so trailing characters after the
            // seconds are ignored.
            return timestampFormat.parse(timestampString);
        } catch (ParseException e) {
            // Logs at SEVERE and returns null, so a bad timestamp only leaves that date unset.
            log.log(Level.SEVERE, "Unparseable lastRun: " + timestampString, e);
            return null;
        }
    }

    public static Logger getLog() {
        return log;
    }

    public int getComputerSize() {
        return computerSize;
    }

    public int getConcurrentUserCount() {
        return concurrentUserCount;
    }

    public int getCoreUserCount() {
        return coreUserCount;
    }

    public int getDataAPIGigabyteLimit() {
        return dataAPIGigabyteLimit;
    }

    public int getDataAPIGigabyteUnit() {
        return dataAPIGigabyteUnit;
    }

    public int getDataSize() {
        return dataSize;
    }

    public int getNamedUserCount() {
        return namedUserCount;
    }

    public int getNetworksSize() {
        return networksSize;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductVersion() {
        return productVersion;
    }

    public int getPublishingEngine() {
        return publishingEngine;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getPurchaseType() {
        return purchaseType;
    }

    public int getSharedFilesLimit() {
        return sharedFilesLimit;
    }

    public int getXdbc() {
        return xdbc;
    }

    @Nullable
    public Date getAnnualResetDate() {
        return annualResetDate;
    }

    @Nullable
    public Date getExpirationDate() {
        return expirationDate;
    }

    @Override
    public String toString() {
        // Only a subset of the fields is printed.
        return "LicenseInfo{" +
                "dataAPIGigabyteLimit=" + dataAPIGigabyteLimit +
                ", productName='" + productName + '\'' +
                ", productVersion='" + productVersion + '\'' +
                ", purchaseType='" + purchaseType + '\'' +
                ", expirationDate=" + expirationDate +
                '}';
    }
}
