/*
 * Mutable bean holding whether OData is enabled and a long outbound-bandwidth value; they are
 * false and 0 until the setters are called.
 */
package com.nortetix.fmapi;

public class ODataSettings {
    private boolean enabled;
    private long fmodataBandwidthOut;

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getFmodataBandwidthOut() {
        return this.fmodataBandwidthOut;
    }

    public void setFmodataBandwidthOut(long fmodataBandwidthOut) {
        this.fmodataBandwidthOut = fmodataBandwidthOut;
    }
}
