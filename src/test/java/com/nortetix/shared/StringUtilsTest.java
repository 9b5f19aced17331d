package com.nortetix.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StringUtilsTest {

    /** The admin login compares this against the stored adminPasswordHash: lower-case hex MD5 of the UTF-8 bytes. */
    @Test
    void md5HashIsLowerCaseHexOfUtf8Bytes() {
        assertEquals("5f4dcc3b5aa765d61d8327deb882cf99", StringUtils.generateMD5HashString("password"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", StringUtils.generateMD5HashString(""));
        // e-acute as UTF-8 (c3 a9), not ISO-8859-1 (e9)
        assertEquals("66ddcd97cfdeabb2f6fb8a999b4bc76f", StringUtils.generateMD5HashString("\u00e9"));
    }
}
