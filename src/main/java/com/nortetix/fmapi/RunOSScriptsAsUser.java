/*
 * Holds the operating-system account name and password a schedule uses to run scripts, filled from
 * JSON through the annotated constructor.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.annotation.JsonProperty;

public class RunOSScriptsAsUser {
    private final String osScriptAccount;
    private final String osScriptPassword;

    public RunOSScriptsAsUser(@JsonProperty("osScriptAccount") String osScriptAccount,
                              @JsonProperty("osScriptPassword") String osScriptPassword) {
        this.osScriptAccount = osScriptAccount;
        this.osScriptPassword = osScriptPassword;
    }

    public String getOsScriptAccount() {
        return osScriptAccount;
    }

    public String getOsScriptPassword() {
        return osScriptPassword;
    }

    @Override
    public String toString() {
        // The password shows as **** in toString so it stays out of logs; a null password still
        // prints as null.
        return "RunOSScriptsAsUser{" +
                "osScriptAccount='" + osScriptAccount + '\'' +
                ", osScriptPassword='" + (osScriptPassword == null ? null : "****") + '\'' +
                '}';
    }
}
