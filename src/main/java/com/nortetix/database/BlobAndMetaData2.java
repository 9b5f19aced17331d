/*
 * Wraps a JDBC Blob together with the file name and MIME type of container data, so the data can
 * travel as an ordinary Blob without losing its metadata. Every Blob method except free passes
 * straight to the wrapped Blob. free leaves a SerialBlob alive, so later readers still see its
 * bytes. toString reads the whole data to build a label with the size and the start of the MD5
 * checksum, and toAuditableString builds on toString, so both cost a full read of the data.
 */
package com.nortetix.database;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.HexFormat;

import javax.sql.rowset.serial.SerialBlob;

import org.jetbrains.annotations.Nullable;

/**
 * Container data: a BLOB together with the file name and MIME type it was stored under. The BLOB
 * methods pass through to the wrapped BLOB (free only if it is not a SerialBlob).
 */
public class BlobAndMetaData2 implements Blob {
    /**
     * The wrapped BLOB. All reads and writes go to it, and toString reads it in full every time it
     * is called.
     */
    private final Blob blob;
    @Nullable
    private final String filename;
    @Nullable
    private final String mimeType;

    public BlobAndMetaData2(Blob blob, @Nullable String filename, @Nullable String mimeType) {
        this.blob = blob;
        this.filename = filename;
        this.mimeType = mimeType;
    }

    @Nullable
    public String getFilename() {
        return filename;
    }

    /**
     * The text the audit log keeps in place of the data, for example
     * "[container photo.jpg (2048 bytes, MD5 1a79a4d6)]".
     */
    public String toAuditableString() {
        // Takes the name, size and checksum from toString and then adds the MIME type in
        // parentheses when one is known, after the size part.
        return "[container " + this + (mimeType == null ? "" : " (" + mimeType + ")") + "]";
    }

    @Override
    public long length() throws SQLException {
        return blob.length();
    }

    @Override
    public byte[] getBytes(long pos, int length) throws SQLException {
        return blob.getBytes(pos, length);
    }

    @Override
    public InputStream getBinaryStream() throws SQLException {
        return blob.getBinaryStream();
    }

    @Override
    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        return blob.getBinaryStream(pos, length);
    }

    @Override
    public long position(byte[] pattern, long start) throws SQLException {
        return blob.position(pattern, start);
    }

    @Override
    public long position(Blob pattern, long start) throws SQLException {
        return blob.position(pattern, start);
    }

    @Override
    public int setBytes(long pos, byte[] bytes) throws SQLException {
        return blob.setBytes(pos, bytes);
    }

    @Override
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        return blob.setBytes(pos, bytes, offset, len);
    }

    @Override
    public OutputStream setBinaryStream(long pos) throws SQLException {
        return blob.setBinaryStream(pos);
    }

    @Override
    public void truncate(long len) throws SQLException {
        blob.truncate(len);
    }

    /**
     * Frees the wrapped BLOB, but not a SerialBlob: its data is kept in memory for those that read
     * it later, such as the conflict page.
     */
    @Override
    public void free() throws SQLException {
        if (!(blob instanceof SerialBlob)) {
            blob.free();
        }
    }

    /**
     * The file name ("(container data)" without one) with the size and the start of the data's MD5
     * checksum, as the conflict page shows it: two copies read alike only if their data is the same.
     */
    @Override
    public String toString() {
        final String name = filename == null ? "(container data)" : filename;
        try (InputStream in = blob.getBinaryStream()) {
            // Reads the whole BLOB into memory through a new stream on each call, so the cost
            // grows with the size of the data.
            final byte[] data = in.readAllBytes();
            // formatHex with range 0 to 4 takes the first four of the sixteen digest bytes, which
            // gives eight hex digits.
            return name + " (" + data.length + " bytes, MD5 " + HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data), 0, 4) + ")";
        } catch (SQLException | IOException | NoSuchAlgorithmException e) {
            // A read or digest failure falls back to the bare name, so these exceptions do not
            // propagate out of toString.
            return name;
        }
    }
}
