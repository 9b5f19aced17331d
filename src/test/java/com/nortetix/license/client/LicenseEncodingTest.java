package com.nortetix.license.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.EOFException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class LicenseEncodingTest {

    @Test
    void licenseCharsDecodeSkippingHyphensAndReadingLookAlikes() {
        byte[] hello = "hello".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(hello, Base32LicenseChars.decode("DIJP-RV3F"));
        assertArrayEquals(hello, Base32.decode("NBSWY3DP"));
    }

    @Test
    void parserReadsBigEndianFieldsAndStopsAtTheEnd() throws Exception {
        ByteArrayParser parser = new ByteArrayParser(new byte[] {0x00, 0x2A, 0x05, 0x01, 0x02, 0x03, (byte) 0xFF, (byte) 0xFE});
        assertEquals(42, parser.readShort());
        assertEquals(5, parser.readByte());
        assertEquals(0x010203, parser.readIntegerMidget());
        assertEquals(-2, parser.readShort());
        assertEquals(0, parser.bytesRemaining());
        assertThrows(EOFException.class, parser::readByte);
    }
}
