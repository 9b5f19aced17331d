package com.nortetix.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

class AppSettingsTest {

    @Test
    void setValuesWinAndUnsetKeysAskTheLookupFunction() {
        Map<String, String> context = Map.of("debugMode", "true", "fmsAdminPassword", "secret");
        AppSettings.init(context::get);
        try {
            check(AppSettings.getSharedInstance());
        } finally {
            AppSettings.init(null);
        }
    }

    private static void check(AppSettings settings) {
        assertEquals("true", settings.getProperty("debugMode"));
        assertEquals("15000", settings.getProperty("internalDatabaseCache", "15000"));

        settings.setProperty("debugMode", "false");
        assertEquals("false", settings.getProperty("debugMode"));
        settings.setProperty("debugMode", null);
        assertEquals("true", settings.getProperty("debugMode"));
        assertNull(settings.getProperty("unknown"));

        settings.setProperty("fmsAdminPassword", "secret");
        assertEquals("fmsAdminPassword=********\n", settings.dumpSettings());
    }
}
