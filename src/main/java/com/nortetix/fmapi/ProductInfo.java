/*
 * Describes the Data API engine: its name, major server version, and date, time and timestamp
 * format strings, all final and exposed through getters. The public constructor parses these from
 * the productInfo object of a response. The private one builds the fixed VERSION17 constant, which
 * ProductInfoRequest falls back to.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.JsonNode;


import org.jetbrains.annotations.NotNull;

public class ProductInfo {
    public static final ProductInfo VERSION17;
    private final String name;
    private final FmsVersion versionMajor;
    private final String dateFormat;
    private final String timeFormat;
    private final String timeStampFormat;

    static {
        // Version 17 values are fixed here as month/day/year dates and 24-hour times.
        VERSION17 = new ProductInfo("FileMaker Data API Engine", FmsVersion.FMS17, "MM/dd/yyyy", "HH:mm:ss", "MM/dd/yyyy HH:mm:ss");
    }

    public ProductInfo(@NotNull JsonNode node) {
        JsonNode productInfo = node.get("productInfo");
        this.dateFormat = productInfo.get("dateFormat").textValue();
        this.name = productInfo.get("name").textValue();
        // A missing version defaults to "19_6" because at() yields a missing node rather than
        // null. The get calls around it throw NullPointerException if their key is absent.
        String version = productInfo.at("/version").asText("19_6");
        this.timeFormat = productInfo.get("timeFormat").textValue();
        this.timeStampFormat = productInfo.get("timeStampFormat").textValue();
        // The major version is the text before the first dot, or the whole string if there is no
        // dot. "19.6.3" gives FMS19 and "19_6" gives FMS19_6; a text with no matching constant
        // makes valueOf throw IllegalArgumentException.
        int dotIndex = version.indexOf('.');
        if (dotIndex == -1) {
            dotIndex = version.length();
        }
        String versionMajorString = version.substring(0, dotIndex);
        this.versionMajor = FmsVersion.valueOf("FMS" + versionMajorString);
    }

    private ProductInfo(String name, FmsVersion versionMajor, String dateFormat, String timeFormat, String timeStampFormat) {
        this.name = name;
        this.versionMajor = versionMajor;
        this.dateFormat = dateFormat;
        this.timeFormat = timeFormat;
        this.timeStampFormat = timeStampFormat;
    }

    /**
     * Returns false for every instance.
     */
    public boolean requiresFMID() {
        return false;
    }

    public String getName() {
        return this.name;
    }

    public FmsVersion getVersionMajor() {
        return this.versionMajor;
    }

    public String getDateFormat() {
        return this.dateFormat;
    }

    public String getTimeFormat() {
        return this.timeFormat;
    }

    public String getTimeStampFormat() {
        return this.timeStampFormat;
    }


    public String toString() {
        return "ProductInfoResponse{name='" + this.name + '\'' + ", versionMajor='" + this.versionMajor + '\'' + ", dateFormat='" + this.dateFormat + '\'' + ", timeFormat='" + this.timeFormat + '\'' + ", timeStampFormat='" + this.timeStampFormat + '\'' + '}';
    }

    public enum FmsVersion {
        FMS17, FMS18, FMS19, FMS19_6
    }
}
