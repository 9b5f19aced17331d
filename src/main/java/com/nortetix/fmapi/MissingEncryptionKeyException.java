/*
 * DataAPIException for a missing encryption key, built from a message and URL with the last flag
 * fixed to false.
 */
package com.nortetix.fmapi;

import java.net.URL;

public class MissingEncryptionKeyException
        extends com.nortetix.fmapi.DataAPIException {
    public MissingEncryptionKeyException(String message, URL url) {
        super(message, url, false);
    }
}
