package com.nortetix.infrastructure;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PlatformTest {

    @Test
    void detectsPlatformFromOsName() {
        assertEquals(Platform.mac, Platform.forOsName("Mac OS X"));
        assertEquals(Platform.windows, Platform.forOsName("Windows Server 2019"));
        assertEquals(Platform.linux, Platform.forOsName("Linux"));
        assertEquals(Platform.other, Platform.forOsName("SunOS"));
        assertEquals(Platform.forOsName(System.getProperty("os.name")), Platform.current);
    }
}
