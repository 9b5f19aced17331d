/*
 * Wraps a response stream with its charset, headers and query parameters, and hands out a
 * character reader over it; closing closes the stream.
 */
package com.nortetix.mirror.config.server.http;

import com.nortetix.core.AppSettings;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;

public class ClientResponseV6 implements AutoCloseable {
	public final Charset charset;
	private final Map<String, String> headers;
	private final Map<String, String> queryParams;

	@NotNull
	private final InputStream stream;

	public Future<Void> future;

	public ClientResponseV6(Charset charset, Map<String, String> headerMap, Map<String, String> paramMap, @NotNull InputStream stream) {
		this.charset = charset;
		this.headers = headerMap;
		this.queryParams = paramMap;
		this.stream = stream;
	}


	/**
	 * Each call wraps the same stream, so readers share its position, and closing a reader closes
	 * the stream.
	 */
	public Reader getReader() {
		if ("true".equals(AppSettings.getSharedInstance().getProperty("cleanupInvalidFileMakerData", "false"))) {
			return new InputStreamReader(new FilterInputStream(stream) {
				@Override
				public int read() throws IOException {
					// The single-byte read returns the next nonzero byte or -1 at end; bytes 0, 0,
					// 65 yield 65.
					int result = super.read();
					// Skip null characters
					while (result == 0) {
						result = super.read();
					}
					return result;
				}
			}, charset);
		} else {
			return new InputStreamReader(stream, charset);
		}
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public Map<String, String> getQueryParams() {
		return queryParams;
	}

	@NotNull
	public InputStream getStream() {
		return stream;
	}

	public void close() throws IOException {
		stream.close();
	}
}
