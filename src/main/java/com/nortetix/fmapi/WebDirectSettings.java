/*
 * A getter and setter holder for the WebDirect on/off flag, so a JSON binder can fill it from a
 * response.
 */
package com.nortetix.fmapi;

/**
 * Mutable bean for the WebDirect settings, read from the whole Admin API response. Fields stay false
 * until they are set.
 */
public class WebDirectSettings {
    private boolean enabled;

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
