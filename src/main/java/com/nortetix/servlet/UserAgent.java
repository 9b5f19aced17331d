/*
 * Classifies a raw User-Agent string into an operating-system family using case-sensitive
 * substring tests, and keeps the original text for toString. parse is the only way to build an
 * instance, and it never returns null.
 */
package com.nortetix.servlet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * What a request's User-Agent header tells about the client.
 */
public class UserAgent {

    public enum OperatingSystemFamily {
        OSX, iOS, WindowsNT, Linux, Android, Unknown
    }

    private final String userAgent;
    private final OperatingSystemFamily operatingSystemFamily;

    private UserAgent(String userAgent, OperatingSystemFamily operatingSystemFamily) {
        this.userAgent = userAgent;
        this.operatingSystemFamily = operatingSystemFamily;
    }

    @NotNull
    public static UserAgent parse(@Nullable String userAgent) {
        // A missing header becomes the empty string. That string matches no test, so it gives
        // Unknown, and toString then returns "".
        String ua = userAgent == null ? "" : userAgent;
        OperatingSystemFamily os;
        // iOS agents also say "like Mac OS X", and Android agents say "Linux", so those are checked first.
        if (ua.contains("iPhone") || ua.contains("iPad") || ua.contains("iPod")) {
            os = OperatingSystemFamily.iOS;
        } else if (ua.contains("Android")) {
            os = OperatingSystemFamily.Android;
        } else if (ua.contains("Mac OS X") || ua.contains("Macintosh") || ua.contains("Darwin")) {
            os = OperatingSystemFamily.OSX;
        } else if (ua.contains("Windows")) {
            // Any agent containing "Windows", whatever the version, falls into WindowsNT.
            os = OperatingSystemFamily.WindowsNT;
        } else if (ua.contains("Linux")) {
            os = OperatingSystemFamily.Linux;
        } else {
            os = OperatingSystemFamily.Unknown;
        }
        return new UserAgent(ua, os);
    }

    public OperatingSystemFamily getOperatingSystemFamily() {
        return operatingSystemFamily;
    }

    @Override
    public String toString() {
        // Returns the header text as received, or "" when it was null.
        return userAgent;
    }
}
