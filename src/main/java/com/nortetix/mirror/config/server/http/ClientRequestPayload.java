package com.nortetix.mirror.config.server.http;

import com.nortetix.core.AppSettings;
import com.nortetix.io.IOUtils;
import com.nortetix.servlet.ServletUtil;
import com.nortetix.sync.AbortException;
import com.nortetix.sync.Engine;

import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientRequestPayload {
	private static final Logger log = Logger.getLogger(ClientRequestPayload.class.getName() );

	private static final int ONE_MEGABYTE = 1024 * 1024;
	private static final int TWENTY_MEGABYTES = 20 * 1024 * 1024;

	/** We only consider memory low if it's below this value. */
	private static final int ONE_HUNDRED_MEGABYTES = 100 * 1024 * 1024;

	@NotNull
	private final InputStream bodyStream;
	private final Map<String, String> paramMap;
	private final Map<String, String> headerMap;
	private final String contentType;
	private final long contentLength;
	private final Charset charset = StandardCharsets.UTF_8;
	private final Throwable throwable;
	/** Whether the whole body was read, as given by the Content-Length. */
	private final boolean didReadFully;
	// Null when the client sends no x-requeststamp header
	private final Long requestTimestamp;
	private final long requestReceivedTime;
	private final Integer processingTime;

	public ClientRequestPayload(HttpServletRequest servletRequest, long requestReceivedTime, String deviceName) throws AbortException {
        var paramNames = Collections.list(servletRequest.getParameterNames()).stream().map(Objects::toString);
        // Each parameter name maps to the single value getParameter returns, so extra values of a
        // repeated parameter are dropped.
        paramMap = paramNames.collect(Collectors.toMap(o->o, servletRequest::getParameter));
        var headerNames = Collections.list(servletRequest.getHeaderNames()).stream().map(Objects::toString);
		// On duplicate header names, keep the first value; names are compared case-insensitively
        headerMap = headerNames.collect(Collectors.toMap(o->o, servletRequest::getHeader, (x,y)->x, ()->new TreeMap<>(String.CASE_INSENSITIVE_ORDER)));
        contentType = servletRequest.getContentType();
        contentLength = ServletUtil.getContentLength(servletRequest);
		var requeststampString = servletRequest.getHeader("x-requeststamp");
		var processingTimeString = servletRequest.getHeader("x-mstime");
		this.requestReceivedTime = requestReceivedTime;
		// Long.valueOf and Integer.valueOf throw NumberFormatException on non-numeric header text,
		// and that escapes the constructor unwrapped.
		this.requestTimestamp = (requeststampString == null) ? null : Long.valueOf(requeststampString);
		this.processingTime = (processingTimeString == null) ? null : Integer.valueOf(processingTimeString);

		// Example: 25 MB always goes to a temp file; 5 MB goes to memory with 200 MB free, but to
		// a temp file with 60 MB free. Under 1 MB always stays in memory.
		boolean bigPayload = contentLength >= TWENTY_MEGABYTES;
		var freeMemory = Runtime.getRuntime().freeMemory();
		boolean lowMemory = freeMemory < ONE_HUNDRED_MEGABYTES;

		long actualLength;

		try {
			if (!bigPayload && (!lowMemory || contentLength <= ONE_MEGABYTE)) {
				// Smaller payloads are read fully into memory; larger ones are stored in a temp file.
				byte[] bytes = IOUtils.inputStreamAsBytes(servletRequest.getInputStream(), servletRequest.getContentLength());
				this.bodyStream = new ByteArrayInputStream(bytes);
				// Kept to compare against the declared Content-Length once the body has been read.
				actualLength = bytes.length;
			} else {
				// deleteOnExit is a fallback for when the body stream is never closed; normally
				// close() removes the file.
				var tempFile = File.createTempFile(ClientRequestPayload.class.getSimpleName(), ".tmp", AppSettings.getSharedInstance().getTempDir());
				tempFile.deleteOnExit();
				if (lowMemory) {
					log.config("Low free memory (" + freeMemory + " bytes free), so payload from client (" + contentLength + " bytes) being stored in temp file: " + tempFile);
					Engine.memoryCheck("Receiving client payload of " + contentLength + " bytes", Level.CONFIG);
				} else {
					log.config("Large payload from client (" + contentLength + " bytes) being stored in temp file: " + tempFile);
				}

				try (var tempStream = Files.newOutputStream(tempFile.toPath())) {
					IOUtils.writeInputToOutput(servletRequest.getInputStream(), tempStream, 8192);
				}

				// The length on disk after copying stands in for the number of bytes received.
				actualLength = tempFile.length();

				// Callers must close bodyStream to release the temp file, because the delete
				// happens inside close().
				this.bodyStream = new FileInputStream(tempFile) {
					public void close() throws IOException {
						super.close();
						log.finer("close() called for tempFile " + tempFile.getAbsolutePath() + "; exists: " + tempFile.exists());
						// The stream is closed before the temp file is deleted.
						if (tempFile.exists() && !tempFile.delete()) {
							log.log(Level.WARNING, "Could not clean up tempFile for ClientRequestPayload at " + tempFile.getAbsolutePath());
						}
					}
				};
			}
		} catch (IOException e) {
			var msg = "A network error occurred while reading data from device " + deviceName + ". Try the sync again, and change to a different network connection if it continues to happen.";
			log.severe(msg + " / sessionId: " + servletRequest.getParameter("sessionId"));
			// The user-facing message names the device, and the session id goes only to the log.
			throw new AbortException(msg, false, e).setSuppressBugReport(true);
		}

		// All good!
		if (actualLength == contentLength) {
			// Example: with Content-Length 1000, a 1000-byte body sets true, a 0-byte body sets
			// false, and 600 bytes throws below.
			this.didReadFully = true;
		} else if (actualLength == 0) {
			// An empty body is allowed
			this.didReadFully = false;
		} else {
			throw new IllegalArgumentException("Content-Length " + contentLength + " != " + actualLength + " body length");
		}

		// A null throwable marks a normal payload, as opposed to one built from an error.
		this.throwable = null;
	}


	/**
	 * False only when the body was empty although Content-Length was nonzero.
	 */
	public boolean isDidReadFully() {
		return didReadFully;
	}

	/**
	 * Error payload: an empty body, null parameter and header maps, contentLength -1 and null
	 * timing values, with didReadFully set to true.
	 */
	public ClientRequestPayload(Throwable throwable) {
        bodyStream = new ByteArrayInputStream(new byte[0]);
        paramMap = null;
        headerMap = null;
        contentType = null;
        contentLength = -1;
        this.throwable = throwable;
		this.didReadFully = true;
		this.requestTimestamp = null;
		this.processingTime = null;
		this.requestReceivedTime = System.currentTimeMillis();
	}

	@NotNull 
	public InputStream getBodyStream() {
		return bodyStream;
	}

	public Charset getCharset() {
        return charset;
    }

    /**
     * Null for an error payload.
     */
    public Map<String, String> getParamMap() {
        return paramMap;
    }

    /**
     * Lookups ignore case because the map is a case-insensitive TreeMap; null for an error
     * payload.
     */
    public Map<String, String> getHeaderMap() {
        return headerMap;
    }

    public String getContentType() {
        return contentType;
    }

    public long getContentLength() {
        return contentLength;
    }

    public Throwable getThrowable() {
        return throwable;
    }

	/**
	 * @return Timestamp in milliseconds indicating when the request was made on the client device side, if the client sent one, otherwise null.
	 */
    @Nullable
	public Long getRequestTimestamp() {
		return requestTimestamp;
	}

	/**
	 * Parsed from the x-mstime header; null when absent or for an error payload.
	 */
	public Integer getProcessingTime() {
		return processingTime;
	}

	/**
	 * Given by the caller, or the construction time for an error payload.
	 */
	public long getRequestReceivedTime() {
		return requestReceivedTime;
	}
}
