package com.nortetix.fmapi;

import com.nortetix.io.HttpIOException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

/**
 * Returned by a request's execute() method.
 * It holds the connection of the executed request; parse() turns the response into the result.
 */
public abstract class ExecuteResult<T>
{
    private static final Logger log = Logger.getLogger(ExecuteResult.class.getName());
    private final HttpURLConnection connection;
    private final ApiRequest<T, ?> request;
    private final String description;
    private InputStream stream;
    private HttpIOException exception;

    public ExecuteResult(HttpURLConnection connection, ApiRequest<T, ?> request, String description)
    {
        this.connection = connection;
        this.request = request;
        this.description = description;
    }

    /**
     * @return the connection associated with the http communication channel to the API server
     */
    public final HttpURLConnection getConnection()
    {
        return connection;
    }

    /**
     * @return a description of the request, primarily used for logging
     */
    public String getDescription()
    {
        return description;
    }

    public abstract T parse()
        throws IOException;

    /**
     * Cancels the request by disconnecting its connection, unless the request has already completed.
     */
    public void cancel()
    {
        // didExecute is checked and acted on under the request's lock, so the check and
        // disconnect() form one step against code holding the same lock.
        synchronized (request.executionLock) {
            if (request.didExecute) {
                log.finest("Ignoring cancelation request, because the request has already completed");
            } else {
                log.warning("Canceling API request by abruptly closing the URLconnection: " + this);
                // The constructor accepts a null connection, so there may be nothing to close.
                if (connection == null)
                    log.finest("Request to cancel is being ignored, because the connection variable has not been set for " + this);
                else {
                    log.info("Canceling connection to " + connection.getURL() + " for " + this);
                    connection.disconnect();
                }
            }
        }

    }

    /**
     * Replaces the stream returned by getStream().
     */
    @Deprecated
    public void setStream(InputStream stream)
    {
        this.stream = stream;
    }

    /**
     * @return the stream, unless an exception was set; then a stream of the exception's error string,
     * or an empty stream if it has none.
     */
    public InputStream getStream()
    {
        // A set exception takes precedence: its error text, as UTF-8 bytes, replaces the stream.
        if (this.exception == null)
            return this.stream;
        else
        {
            String errorString = exception.getErrorString();
            // When an exception is set, the result is never null. Missing error text gives an
            // empty stream.
            return errorString == null ? new ByteArrayInputStream(new byte[0]) : new ByteArrayInputStream(errorString.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Sets the exception whose error string getStream() returns instead of the stream
     */
    public void setException(HttpIOException exception)
    {
        this.exception = exception;
    }

    public HttpIOException getException() {
        return exception;
    }

    public ApiRequest<T, ?> getRequest()
    {
        return request;
    }

    public void requestDidFail(DataAPIException e)
    {
        //to be overridden by implementors
    }
}
