/*
 * A thin wrapper that hands decoding to Guava's standard base32 encoding.
 */
package com.nortetix.license.client;

import com.google.common.io.BaseEncoding;

/**
 * Base32 with the RFC 4648 alphabet (A-Z, 2-7), trailing padding optional; used by licence algorithm C.
 */
public class Base32 {
    /**
     * No instances; only the static method is meant to be called.
     */
    private Base32() {
    }

    /**
     * @param text upper-case base32 text
     * @return the bytes it encodes
     * @throws IllegalArgumentException if the text holds a character outside the alphabet or has a bad length
     */
    public static byte[] decode(final String text) {
        return BaseEncoding.base32().decode(text);
    }
}
