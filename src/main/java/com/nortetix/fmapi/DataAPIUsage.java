/*
 * Immutable record of Data API usage counters and their limits, read from a JSON node once in the
 * constructor and exposed through getters; no counter is checked against its limit here.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.JsonNode;

public class DataAPIUsage {

    private final long apiCallCount;
    private final long apiCallCountLimit;
    private final long inBandwidth;
    private final long inBandwidthLimit;
    private final long odataOut;
    private final long outBandwidth;
    private final long outBandwidthLimit;
    private final int result;
    private final long totalDataAPIKilobytesOut;
    private final long totalODataOut;
    private final long totalRestAPIKilobytesOut;

    /**
     * Each value falls back to 0 when its path is missing or can't be converted, while numeric
     * text is parsed, so "1500" gives 1500.
     */
    public DataAPIUsage(JsonNode node) {
        this.apiCallCount = node.at("/apiCallCount").asLong(0);
        this.apiCallCountLimit = node.at("/apiCallCountLimit").asLong(0);
        this.inBandwidth = node.at("/inBandwidth").asLong(0);
        this.inBandwidthLimit = node.at("/inBandwidthLimit").asLong(0);
        this.odataOut = node.at("/odataOut").asLong(0);
        this.outBandwidth = node.at("/outBandwidth").asLong(0);
        this.outBandwidthLimit = node.at("/outBandwidthLimit").asLong(0);
        // result is the only value kept as an int.
        this.result = node.at("/result").asInt(0);
        // The JSON key is totalDataAPIOut, not the field's name, and the same holds for
        // totalRestAPIOut below.
        this.totalDataAPIKilobytesOut = node.at("/totalDataAPIOut").asLong(0);
        this.totalODataOut = node.at("/totalODataOut").asLong(0);
        this.totalRestAPIKilobytesOut = node.at("/totalRestAPIOut").asLong(0);
    }
    public long getApiCallCount() {
        return apiCallCount;
    }

    public long getApiCallCountLimit() {
        return apiCallCountLimit;
    }

    public long getInBandwidth() {
        return inBandwidth;
    }

    public long getInBandwidthLimit() {
        return inBandwidthLimit;
    }

    public long getOdataOut() {
        return odataOut;
    }

    public long getOutBandwidth() {
        return outBandwidth;
    }

    public long getOutBandwidthLimit() {
        return outBandwidthLimit;
    }

    public int getResult() {
        return result;
    }

    public long getTotalDataAPIKilobytesOut() {
        return totalDataAPIKilobytesOut;
    }

    public long getTotalODataOut() {
        return totalODataOut;
    }

    public long getTotalRestAPIKilobytesOut() {
        return totalRestAPIKilobytesOut;
    }

}
