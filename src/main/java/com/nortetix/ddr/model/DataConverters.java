/*
 * Static helpers that convert between XML text and Java values during unmarshalling, plus one
 * shared intern table that hands back a single String instance per distinct value. The table grows
 * until resetInterns clears it, which DdrParser does when each parse run ends.
 */
package com.nortetix.ddr.model;

import java.util.HashMap;
import java.util.Map;

public class DataConverters {
    private static final String EMPTY_STRING = "";
    // Static strings so we can use interned versions
    private static final String FALSE = "False";
    private static final String TRUE = "True";

    static public Integer parseInt(String input) {
        return Integer.parseInt(input);
    }
    public static String printInt(Integer i) {
        return i == null ? null : i.toString();
    }

    static public Float parseDecimal(String input) {
        return Float.valueOf(input);
    }

    public static String printDecimal(Float f) {
        return f.toString();
    }

    public static String processString(String input) {
        if (input.length() == 0) {
            return EMPTY_STRING;
        }
        return input;
    }

    /**
     * Equal "False" or "True" input comes back as the class constant, so repeated attribute values
     * share one object.
     */
    public static String processAttribute(String input) {
        if (FALSE.equals(input)) return FALSE;
        else if (TRUE.equals(input)) return TRUE;
        else return input;
    }

    /**
     * Static map shared by every caller in the process; entries stay until resetInterns is called.
     */
    static private final Map<String, String> interns = new HashMap<>(256);
    /**
     * Returns the first instance seen for an equal string; e.g. two separate "abc" strings both
     * come back as the first one stored.
     */
    public static String internString(String input) {
        String result = interns.get(input);
        if (result == null) {
            interns.put(input, input);
            result = input;
        }
        return result;
    }

    public static void resetInterns() {
        interns.clear();
    }

    public static String printString(String value) {
        return value;
    }

    public static String emptyString(String value) {
        return EMPTY_STRING;
    }
}
