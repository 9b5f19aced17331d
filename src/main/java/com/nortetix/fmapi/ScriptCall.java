/*
 * Names a FileMaker script to run, with an optional parameter and a response layout that can be
 * set later.
 */
package com.nortetix.fmapi;

import org.jetbrains.annotations.Nullable;

public class ScriptCall {
    private final String scriptName;

    @Nullable
    private final String param;

    /**
     * Left null unless setResponseLayout is called; it is the only field that can change after
     * construction.
     */
    private String responseLayout;

    public ScriptCall(String scriptName, @Nullable String param) {
        // A parameter of exactly 1,000,000 characters is accepted and 1,000,001 is rejected; a
        // null parameter skips the check.
        if (param != null && param.length() > 1_000_000) {
            throw new IllegalArgumentException("The current length of the script parameter passed in for script "+ scriptName +
                    "  which is over the maximum 1 million character limit. The current length of the script parameter is"+
                    param.length());
        }
        this.scriptName = scriptName;
        this.param = param;
    }

    /**
     * This form stores "" as the parameter instead of null, so getParam is never null for calls
     * made this way.
     */
    public ScriptCall(String scriptName) {
        this.scriptName = scriptName;
        this.param = "";
    }

    String getScriptName() {
        return scriptName;
    }

    @Nullable
    String getParam() {
        return param;
    }

    public String getResponseLayout() {
        return responseLayout;
    }

    public void setResponseLayout(String responseLayout) {
        this.responseLayout = responseLayout;
    }
}
