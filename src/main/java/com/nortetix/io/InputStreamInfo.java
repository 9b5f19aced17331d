package com.nortetix.io;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream together with what is needed to send it as a download: name, length and content type.
 */
public class InputStreamInfo implements Closeable {

    private final transient InputStream stream;
    private final String name;
    private final long length;
    private final String contentType;

    /**
     * @param length       number of bytes, or -1 if unknown
     * @param lastModified milliseconds since 1970, or -1 if unknown; not kept
     */
    public InputStreamInfo(InputStream stream, String name, long length, String contentType, long lastModified) {
        this.stream = stream;
        this.name = name;
        this.length = length;
        this.contentType = contentType;
    }

    public InputStream getStream() {
        return stream;
    }

    public String getName() {
        return name;
    }

    public long getLength() {
        return length;
    }

    public String getContentType() {
        return contentType;
    }

    @Override
    public void close() throws IOException {
        stream.close();
    }
}
