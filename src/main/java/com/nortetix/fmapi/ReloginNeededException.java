/*
 * Abstract checked exception that keeps an error message and the URL it is given.
 */
package com.nortetix.fmapi;

import java.net.URL;

public abstract class ReloginNeededException extends Exception {
    private final URL url;

    public ReloginNeededException(String errorMessage, URL url) {
        super(errorMessage);
        this.url = url;
    }
}
