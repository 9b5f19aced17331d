/*
 * Two string helpers: an emptiness test that accepts null, and a substring after the first
 * delimiter.
 */
package com.nortetix.fmpjdbc.util;

import org.jetbrains.annotations.Nullable;

public class StringUtils {

    /**
     * @return true for null or ""
     */
    public static boolean isEmpty(@Nullable String s) {
        return s == null || s.isEmpty();
    }

    /**
     * @return the text after the first occurrence of the delimiter, for example "b/c" for "a/b/c"
     *         and "/"; null if the delimiter does not occur
     */
    @Nullable
    public static String textAfter(String s, String delimiter) {
        int index = s.indexOf(delimiter);
        // Adding the delimiter's length skips all of it, so "a::b" with "::" gives "b".
        return index == -1 ? null : s.substring(index + delimiter.length());
    }
}
