/*
 * Counts all bytes written and keeps a copy only until the running total passes the limit. After
 * that the copy is dropped for good and only the count grows. The single-byte write goes through
 * the array write, so both paths follow the same rule.
 */
package com.nortetix.misc.data;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Optional;

/**
 * Counts every byte written to it, and keeps the bytes in memory as long as they fit in the given limit.
 */
public class ByteCountingOutputStream extends OutputStream {

    private final int maxBufferSize;
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private long size;

    public ByteCountingOutputStream(int maxBufferSize) {
        this.maxBufferSize = maxBufferSize;
    }

    @Override
    public void write(int b) {
        write(new byte[]{(byte) b}, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        size += len;
        if (buffer != null) {
            // The check uses the total including this write. With a limit of 10, writing 6 and
            // then 5 bytes gives 11, so the buffer is dropped and those 5 bytes are not kept.
            if (size > maxBufferSize) {
                buffer = null;
            } else {
                buffer.write(b, off, len);
            }
        }
    }

    /** Number of bytes written so far. */
    public long getSize() {
        return size;
    }

    /** The bytes written, or empty once more than the limit was written. */
    public Optional<byte[]> toByteArray() {
        return buffer == null ? Optional.empty() : Optional.of(buffer.toByteArray());
    }
}
