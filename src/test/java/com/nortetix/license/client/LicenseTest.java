/*
 * Checks two behaviours of License: sorting by variant in a fixed priority, and HTML escaping of
 * the registered-to name in toHtml. Licenses are built by a helper that varies only the variant
 * and the name.
 */
package com.nortetix.license.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class LicenseTest {

    /**
     * All other constructor arguments are fixed, so only the variant and the name can affect
     * ordering or output.
     */
    private static License license(byte variant, String registeredTo) {
        return new License(1, (short) 1, (short) 6, variant, 0L, Long.MAX_VALUE, Long.MAX_VALUE, null, registeredTo);
    }

    @Test
    void sortsByRegistrationPriority() {
        // The variants are listed out of their expected order, so the sort must really reorder
        // them.
        List<Byte> sorted = Stream.of(License.PROFESSIONAL_EDITION_VARIANT, License.ADD_ON_VARIANT, License.DEMO_VARIANT,
                License.ENTERPRISE_VARIANT, License.STANDARD_VARIANT, License.DEVELOPER_VARIANT, License.FREE_VARIANT)
            .map(v -> license(v, "x")).sorted().map(License::getVariant).collect(Collectors.toList());
        assertEquals(List.of(License.DEMO_VARIANT, License.FREE_VARIANT, License.STANDARD_VARIANT, License.DEVELOPER_VARIANT,
            License.ENTERPRISE_VARIANT, License.PROFESSIONAL_EDITION_VARIANT, License.ADD_ON_VARIANT), sorted);
        // A positive result against null means any license sorts after null.
        assertTrue(license(License.DEMO_VARIANT, "x").compareTo(null) > 0);
    }

    @Test
    void htmlEscapesTheRegisteredToName() {
        String html = license(License.STANDARD_VARIANT, "<b>A & \"B\"</b>").toHtml();
        // All four characters, less-than, greater-than, ampersand and quote, must be escaped
        // inside the table cell.
        assertTrue(html.contains("<td>&lt;b&gt;A &amp; &quot;B&quot;&lt;/b&gt;</td>"), html);
    }
}
