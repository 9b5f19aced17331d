/*
 * Wraps the array in a DataInputStream, so each read takes the next bytes in order, big-endian;
 * the parser has one position that every read moves forward.
 */
package com.nortetix.license.client;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads big-endian numbers one after another from a byte array. Reading past the end throws an
 * {@link java.io.EOFException}.
 */
public class ByteArrayParser {
    /**
     * Kept beside the data stream so bytesRemaining can ask it how much is left.
     */
    private final ByteArrayInputStream bytes;
    private final DataInputStream in;

    public ByteArrayParser(final byte[] bytes) {
        this.bytes = new ByteArrayInputStream(bytes);
        this.in = new DataInputStream(this.bytes);
    }

    public byte readByte() throws IOException {
        return in.readByte();
    }

    public short readShort() throws IOException {
        return in.readShort();
    }

    /**
     * Reads a three-byte unsigned integer.
     */
    public int readIntegerMidget() throws IOException {
        // Bytes 01 02 03 give (1 << 16) | 0x0203 = 66051; both parts are read unsigned, so the
        // result lies from 0 to 16777215.
        return (in.readUnsignedByte() << 16) | in.readUnsignedShort();
    }

    public int readInteger() throws IOException {
        return in.readInt();
    }

    public long readLong() throws IOException {
        return in.readLong();
    }

    public int bytesRemaining() {
        // For a ByteArrayInputStream this is the exact count of unread bytes.
        return bytes.available();
    }
}
