/*
 * Fixes the set of regions a request can name; any other code string is unknown here and maps to
 * null.
 */
package com.nortetix.aws;

import org.jetbrains.annotations.Nullable;

/**
 * AWS regions by their codes, as used in service host names and in signature version 4 scopes.
 */
public enum Region {
    usEast1("us-east-1"),
    usEast2("us-east-2"),
    usWest1("us-west-1"),
    usWest2("us-west-2"),
    caCentral1("ca-central-1"),
    saEast1("sa-east-1"),
    euWest1("eu-west-1"),
    euWest2("eu-west-2"),
    euWest3("eu-west-3"),
    euCentral1("eu-central-1"),
    euNorth1("eu-north-1"),
    euSouth1("eu-south-1"),
    apNortheast1("ap-northeast-1"),
    apNortheast2("ap-northeast-2"),
    apNortheast3("ap-northeast-3"),
    apSoutheast1("ap-southeast-1"),
    apSoutheast2("ap-southeast-2"),
    apSouth1("ap-south-1"),
    apEast1("ap-east-1"),
    meSouth1("me-south-1"),
    afSouth1("af-south-1");

    /**
     * The lower-case code, for example eu-west-1 for euWest1; the Signer puts it into the
     * credential scope and into the key it derives.
     */
    public final String code;

    Region(String code) {
        this.code = code;
    }

    /**
     * Returns null for a null or unknown code, so a request then falls back to its signer's or the
     * default region.
     */
    @Nullable
    public static Region getRegionByCode(@Nullable String code) {
        // A linear scan of the 21 constants with an exact, case-sensitive match: "EU-WEST-1" or
        // "euWest1" gives null, and so does null, since equals(null) is false.
        for (Region region : values()) {
            if (region.code.equals(code)) return region;
        }
        return null;
    }
}
