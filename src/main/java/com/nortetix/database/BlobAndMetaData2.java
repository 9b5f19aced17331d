package com.nortetix.database;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

import org.jetbrains.annotations.Nullable;

/**
 * Container data: a BLOB together with the file name and MIME type it was stored under. The BLOB
 * methods pass through to the wrapped BLOB.
 */
public class BlobAndMetaData2 implements Blob {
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
     * The text the audit log keeps in place of the data, for example "[container photo.jpg]".
     * The data itself is not read.
     */
    public String toAuditableString() {
        return "[container " + (filename == null ? "" : filename) + (mimeType == null ? "" : " (" + mimeType + ")") + "]";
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

    @Override
    public void free() throws SQLException {
        blob.free();
    }

    /**
     * The file name, as the conflict page shows it; "(container data)" without one.
     */
    @Override
    public String toString() {
        return filename == null ? "(container data)" : filename;
    }
}
