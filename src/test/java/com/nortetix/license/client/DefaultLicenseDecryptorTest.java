/*
 * Feeds malformed license strings to the DefaultLicenseDecryptor constructor and checks how each
 * one is rejected. A blank string gets its own message. Every other failure shares the "Invalid
 * license string." prefix and carries the specific reason as its cause.
 */
package com.nortetix.license.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class DefaultLicenseDecryptorTest {

    /**
     * Returns the exception so that each case can check its message, cause and key.
     */
    private static InvalidLicenseException rejected(String licenseString) {
        return assertThrows(InvalidLicenseException.class, () -> new DefaultLicenseDecryptor(licenseString));
    }

    private static void assertInvalidString(InvalidLicenseException e) {
        assertTrue(e.getMessage().startsWith("Invalid license string."), e.getMessage());
    }

    @Test
    void rejectsMalformedKeysWithTheirMessages() {
        // Whitespace alone counts as empty, and this message has no generic prefix.
        assertEquals("License string is empty", rejected("  ").getMessage());

        // For an unsupported type, the reason is in the cause's message, not the outer one.
        InvalidLicenseException unsupported = rejected("Z1234567890");
        assertInvalidString(unsupported);
        assertTrue(unsupported.getCause().getMessage().startsWith("This license type is not supported."));

        InvalidLicenseException checksum = rejected("cAAAAAAAAAAAAAAAA");
        assertInvalidString(checksum);
        assertInstanceOf(InvalidLicenseException.class, checksum.getCause());

        // A bad character surfaces as an IllegalArgumentException cause, and the exception still
        // keeps the key exactly as given.
        InvalidLicenseException badCharacter = rejected("D0000U0000");
        assertInvalidString(badCharacter);
        assertInstanceOf(IllegalArgumentException.class, badCharacter.getCause());
        assertEquals("D0000U0000", badCharacter.getLicenseKey());
    }
}
