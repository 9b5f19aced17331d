/*
 * Turns user-entered server addresses into URLs, adding a scheme when the text has none.
 */
package com.nortetix.util;

import java.net.MalformedURLException;
import java.net.URL;

import org.jetbrains.annotations.NotNull;

public final class UrlUtil {

    private UrlUtil() { }

    /**
     * A URL from a host name ("fms.example.com", "fms.example.com:8443") or a full URL. Without a protocol, https is
     * used when {@code https} is true, else http.
     *
     * @throws IllegalArgumentException if no URL can be made of it
     */
    @NotNull
    public static URL convertToURL(@NotNull String hostOrUrl, boolean https) {
        String text = hostOrUrl.trim();
        if (!text.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*")) {
            text = (https ? "https://" : "http://") + text;
        }
        try {
            return new URL(text);
        } catch (MalformedURLException e) {
            // The message quotes the caller's input, not the prefixed text.
            throw new IllegalArgumentException("Not a valid host name or URL: " + hostOrUrl, e);
        }
    }
}
