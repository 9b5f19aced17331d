/*
 * A getter and setter holder for the ODBC/JDBC on/off flag, so a JSON binder can fill it from a
 * response.
 */
package com.nortetix.fmapi;

/**
 * Mutable bean for the ODBC/JDBC (XDBC) settings, read from the whole Admin API response. Fields stay
 * false until they are set.
 */
public class XDBCSettings {
    private boolean enabled;

    public boolean isEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
