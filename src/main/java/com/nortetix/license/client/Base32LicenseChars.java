/*
 * Decodes by shifting five bits per character into a small buffer and writing a byte whenever
 * eight bits are ready; valueOf maps each character to its five-bit value.
 */
package com.nortetix.license.client;

import java.io.ByteArrayOutputStream;

/**
 * Base32 over an alphabet meant for keys typed by people, used by licence algorithm D: the digits
 * and the upper-case letters without I, L, O and U (Crockford's alphabet). When decoding, O is read
 * as 0, I and L as 1, and hyphens are skipped. Each character carries five bits, most significant
 * first; bits left over after the last whole byte are dropped.
 */
public class Base32LicenseChars {
    /**
     * A character's index here is its five-bit value: '0' is 0, 'A' is 10, 'Z' is 31.
     */
    private static final String ALPHABET = "0123456789ABCDEFGHJKMNPQRSTVWXYZ";

    private Base32LicenseChars() {
    }

    /**
     * @param text upper-case text in this alphabet
     * @return the bytes it encodes
     * @throws IllegalArgumentException if the text holds a character outside the alphabet
     */
    public static byte[] decode(final String text) {
        // Each character carries five bits, so length * 5 / 8 bytes is the most the text can
        // yield; hyphens only make the result smaller.
        final ByteArrayOutputStream out = new ByteArrayOutputStream(text.length() * 5 / 8);
        int buffer = 0;
        int bits = 0;
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == '-') {
                continue;
            }
            // After each step fewer than eight bits stay in the buffer, so adding five reaches at
            // most twelve and at most one byte can be complete; hence an if, not a loop. For "AB",
            // A leaves 10 in 5 bits, then B makes 10 << 5 | 11 = 331 in 10 bits, 331 >> 2 = 82 is
            // written, and the two low bits are kept and finally dropped.
            buffer = (buffer << 5) | valueOf(c);
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                out.write(buffer >> bits);
                // Masks off the bits just written, keeping only the low ones still pending.
                buffer &= (1 << bits) - 1;
            }
        }
        return out.toByteArray();
    }

    private static int valueOf(final char c) {
        switch (c) {
            case 'O':
                return 0;
            case 'I':
            case 'L':
                return 1;
            default:
                // Lower-case letters and U are not in the alphabet, so they throw here.
                final int value = ALPHABET.indexOf(c);
                if (value < 0) {
                    throw new IllegalArgumentException("Invalid license character '" + c + "'");
                }
                return value;
        }
    }
}
