/*
 * Null-tolerant string helpers for emptiness tests, cutting, bounded joining, delimiter splitting,
 * XML escaping and MD5 hex digests. Each method is static and independent of the others, except
 * that nonEmpty reuses isEmpty.
 */
package com.nortetix.shared;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class StringUtils {

    /** Line break used when building multi-line messages. */
    public static final String CR = "\n";

    private StringUtils() { }

    public static boolean isEmpty(@Nullable CharSequence s) {
        return s == null || s.length() == 0;
    }

    /**
     * @param trim when true, a string of only whitespace counts as empty
     */
    public static boolean isEmpty(@Nullable String s, boolean trim) {
        // trim removes every character up to U+0020, so tabs and newlines count as whitespace
        // here.
        return s == null || (trim ? s.trim().isEmpty() : s.isEmpty());
    }

    public static boolean nonEmpty(@Nullable CharSequence s) {
        return !isEmpty(s);
    }

    @NotNull
    public static String emptyStringForNull(@Nullable String s) {
        return s == null ? "" : s;
    }

    @NotNull
    public static String repeat(@NotNull String s, int count) {
        // The guard avoids String.repeat throwing on a negative count. Both 0 and negative counts
        // give the empty string.
        return count <= 0 ? "" : s.repeat(count);
    }

    /**
     * Cuts {@code s} to at most {@code maxLength} characters. Null stays null.
     */
    public static String truncate(@Nullable String s, int maxLength) {
        if (s == null || s.length() <= maxLength) {
            return s;
        }
        // This line is reached only when s is longer than maxLength, so a negative maxLength here
        // makes substring throw.
        return s.substring(0, maxLength);
    }

    /**
     * The items' string values separated by {@code delimiter}. Once the result would pass {@code maxLength}
     * characters it is cut there and ends with "...".
     */
    @NotNull
    public static String join(@NotNull String delimiter, int maxLength, @NotNull Iterable<?> items) {
        StringBuilder sb = new StringBuilder();
        Iterator<?> it = items.iterator();
        while (it.hasNext()) {
            if (sb.length() > 0) {
                sb.append(delimiter);
            }
            sb.append(it.next());
            // Example: with delimiter ", ", maxLength 5 and items a, bb, ccc, the builder holds
            // "a, bb" (5, kept), then "a, bb, ccc" (10), which is cut to "a, bb...". The result
            // can therefore be up to maxLength plus 3 characters.
            if (sb.length() > maxLength) {
                sb.setLength(maxLength);
                sb.append("...");
                break;
            }
        }
        return sb.toString();
    }

    /**
     * The text before the first {@code delimiter}. If the delimiter is missing, the whole text when
     * {@code wholeTextIfMissing} is true, else null.
     */
    @Nullable
    public static String textBefore(@NotNull String text, @NotNull String delimiter, boolean wholeTextIfMissing) {
        int index = text.indexOf(delimiter);
        if (index == -1) {
            return wholeTextIfMissing ? text : null;
        }
        return text.substring(0, index);
    }

    /**
     * The text after the last {@code delimiter}, or the whole text if the delimiter is missing.
     */
    @NotNull
    public static String textAfter(@NotNull String text, @NotNull String delimiter) {
        int index = text.lastIndexOf(delimiter);
        // Example: textAfter("a.b.c", ".") gives "c", while textBefore on the same text gives "a".
        return index == -1 ? text : text.substring(index + delimiter.length());
    }

    /**
     * Appends {@code s} to {@code out} with &amp;, &lt;, &gt; and &quot; escaped.
     */
    public static void escapeXMLString(@NotNull String s, @NotNull StringBuilder out) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                // Apostrophes and all other characters pass through unchanged.
                default: out.append(c);
            }
        }
    }

    /**
     * The MD5 digest of the UTF-8 bytes of {@code s}, as 32 lower-case hex digits.
     */
    @NotNull
    public static String generateMD5HashString(@NotNull String s) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(32);
            for (byte b : digest) {
                // The mask after the shift drops the sign-extension bits. For example, byte -85
                // gives nibbles 10 and 11, written as "ab".
                sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
