/*
 * Data API failure with no HTTP or FileMaker code that is always marked retryable.
 */
package com.nortetix.fmapi;

import java.net.URL;

public class DataAPIInternalException extends DataAPIException {
    public DataAPIInternalException(String s, URL url) {
        super(s, url, true);
    }
}
