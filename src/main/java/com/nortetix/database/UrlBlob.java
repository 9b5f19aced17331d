/*
 * Presents data at a URL as a read-only JDBC Blob. openConnection adds a Basic Authorization
 * header when a username is set. getBinaryStream opens the connection and turns an HTTP error
 * status into an SQLException carrying the server's error text. The private data method fills an
 * in-memory copy on first use by reading getBinaryStream to the end. Once that copy exists,
 * getBinaryStream serves it too, and free discards it so the next read fetches the URL again.
 */
package com.nortetix.database;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Arrays;
import java.util.Base64;

import org.jetbrains.annotations.Nullable;

/**
 * A read-only BLOB whose data is fetched from a URL, with HTTP Basic authentication when a username
 * is given. {@link #getBinaryStream()} streams from the URL; the other reads fetch the data once
 * (through getBinaryStream) and keep it in memory.
 */
public class UrlBlob implements Blob {
    private final URL url;
    @Nullable
    private final String username;
    @Nullable
    private final String password;
    /**
     * Null until a length or byte-range read loads it, and null again after free.
     */
    private byte[] data;

    public UrlBlob(URL url, @Nullable String username, @Nullable String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    /**
     * Opens the connection to the URL, with the Authorization header set. Subclasses may configure
     * it further.
     */
    protected URLConnection openConnection() throws IOException {
        URLConnection connection = url.openConnection();
        if (username != null) {
            // A missing password becomes empty, so the username u gives the token "u:" before
            // Base64 encoding.
            String token = username + ":" + (password == null ? "" : password);
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(token.getBytes(StandardCharsets.UTF_8)));
        }
        return connection;
    }

    /**
     * @throws SQLException if the URL cannot be read; for an HTTP error, the message holds the
     *                      status and the server's error text
     */
    @Override
    public InputStream getBinaryStream() throws SQLException {
        if (data != null) {
            // Once the data is cached, every read comes from memory and the URL is not contacted
            // again.
            return new ByteArrayInputStream(data);
        }
        try {
            URLConnection connection = openConnection();
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                // getResponseCode sends the request. Connections that are not HTTP skip the status
                // check and go straight to the input stream.
                int status = http.getResponseCode();
                if (status >= 400) {
                    String errorText = "";
                    try (InputStream errorStream = http.getErrorStream()) {
                        // getErrorStream can return null when the server sent no body, and
                        // errorText then stays empty.
                        if (errorStream != null) {
                            errorText = new String(errorStream.readAllBytes(), StandardCharsets.UTF_8);
                        }
                    }
                    throw new SQLException("HTTP " + status + " " + http.getResponseMessage() + " for " + url + ": " + errorText);
                }
            }
            return connection.getInputStream();
        } catch (IOException e) {
            throw new SQLException("Could not read " + url + ": " + e, e);
        }
    }

    private byte[] data() throws SQLException {
        if (data == null) {
            try (InputStream in = getBinaryStream()) {
                data = in.readAllBytes();
            } catch (IOException e) {
                throw new SQLException("Could not read " + url + ": " + e, e);
            }
        }
        return data;
    }

    @Override
    public long length() throws SQLException {
        return data().length;
    }

    @Override
    public byte[] getBytes(long pos, int length) throws SQLException {
        byte[] bytes = data();
        // JDBC positions start at 1, so pos 1 maps to index 0. The end is clipped to the data: pos
        // 3 with length 10 on 5 bytes returns indexes 2 to 4.
        int from = (int) (pos - 1);
        return Arrays.copyOfRange(bytes, from, Math.min(bytes.length, from + length));
    }

    @Override
    public InputStream getBinaryStream(long pos, long length) throws SQLException {
        // Built on getBytes, so it reads the cached copy rather than the URL.
        return new ByteArrayInputStream(getBytes(pos, (int) length));
    }

    @Override
    public long position(byte[] pattern, long start) throws SQLException {
        throw new SQLFeatureNotSupportedException("Searching a URL BLOB is not supported");
    }

    @Override
    public long position(Blob pattern, long start) throws SQLException {
        throw new SQLFeatureNotSupportedException("Searching a URL BLOB is not supported");
    }

    @Override
    public int setBytes(long pos, byte[] bytes) throws SQLException {
        throw new SQLFeatureNotSupportedException("A URL BLOB is read-only");
    }

    @Override
    public int setBytes(long pos, byte[] bytes, int offset, int len) throws SQLException {
        throw new SQLFeatureNotSupportedException("A URL BLOB is read-only");
    }

    @Override
    public OutputStream setBinaryStream(long pos) throws SQLException {
        throw new SQLFeatureNotSupportedException("A URL BLOB is read-only");
    }

    @Override
    public void truncate(long len) throws SQLException {
        throw new SQLFeatureNotSupportedException("A URL BLOB is read-only");
    }

    @Override
    public void free() {
        // Drops only the cached copy. The URL and credentials remain, so the blob can still be
        // read afterwards.
        data = null;
    }

    @Override
    public String toString() {
        // Shows only the URL. The username and password are left out.
        return "UrlBlob{" + url + '}';
    }
}
