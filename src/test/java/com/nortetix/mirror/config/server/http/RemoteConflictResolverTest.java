/*
 * Checks RemoteConflictResolver.isSortofEquals on values of the same record as different databases
 * return them. null matches empty text, a number matches text of the same value at another scale,
 * 1 matches true, CR LF matches CR, and a Timestamp matches a Date of the same millisecond.
 */
package com.nortetix.mirror.config.server.http;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.junit.jupiter.api.Test;

/**
 * Values of the same record from different databases are compared loosely.
 */
class RemoteConflictResolverTest {

    @Test
    void valuesFromDifferentDatabasesCompareLoosely() {
        assertTrue(RemoteConflictResolver.isSortofEquals(null, ""));
        assertTrue(RemoteConflictResolver.isSortofEquals(new BigDecimal("2.50"), "2.5"));
        assertTrue(RemoteConflictResolver.isSortofEquals(1L, true));
        assertTrue(RemoteConflictResolver.isSortofEquals("a\r\nb", "a\rb"));
        assertTrue(RemoteConflictResolver.isSortofEquals(new Timestamp(1000L), new java.util.Date(1000L)));
        // Two strings are compared as text, so 2.5 and 2.50 differ; null does not match zero.
        assertFalse(RemoteConflictResolver.isSortofEquals("2.5", "2.50"));
        assertFalse(RemoteConflictResolver.isSortofEquals(null, 0));
    }
}
