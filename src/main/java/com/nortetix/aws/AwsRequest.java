/*
 * Collects the query, POST and JSON parameters and the extra headers of one AWS call, then sends
 * it signed with signature version 4 over HttpURLConnection. Subclasses supply _send; defaultSend
 * is the shared sending path. It puts the query map into the URL and turns a file, the JSON map or
 * the POST map into the body. It has the Signer add its headers, writes the body and hands the
 * connection to AwsResult to read. sendWithRetry repeats _send, and the setters return the
 * concrete type so calls chain.
 */
package com.nortetix.aws;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nortetix.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of every call to an AWS REST API. It holds the call's query, POST and JSON parameters and
 * its extra request headers; subclasses build the URL and send in _send, and sendWithRetry repeats
 * that while AWS answers with a server error or throttling, or the connection fails.
 *
 * @param <T> the concrete request type, returned by the setters
 */
public abstract class AwsRequest<T> {
    private static final Logger log = Logger.getLogger(AwsRequest.class.getName());

    /**
     * When this system property is set (for example to http://localhost:4566), every request goes
     * to that base URL instead of the AWS service host, keeping its path and query.
     */
    public static final String ENDPOINT_PROPERTY = "com.nortetix.aws.endpoint";

    /**
     * Counts the first try, so there are at most four pauses: about 100, 200, 400 and 800 ms, each
     * plus jitter of up to the same amount, which stays under 3 s in all.
     */
    private static final int MAX_ATTEMPTS = 5;
    private static final long FIRST_RETRY_DELAY_MS = 100;

    /**
     * Writes the PascalCase beans of the JSON APIs and leaves out null properties, which AWS
     * treats as absent.
     */
    protected static final ObjectMapper objectMapper = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);

    /**
     * null is accepted here; defaultSend then throws IllegalStateException before building
     * anything, and getRegion skips the signer's default.
     */
    @Nullable
    private final Signer signer;
    @Nullable
    private Region region = null;
    /**
     * Both parameter maps stay sorted by name, and setting a name again replaces its value; a null
     * name throws NullPointerException from the TreeMap.
     */
    private final Map<String, String> queryParams = new TreeMap<>();
    private final Map<String, String> postParams = new TreeMap<>();
    /**
     * Insertion order is kept, and Jackson writes a map's members in that order.
     */
    private final Map<String, Object> jsonParams = new LinkedHashMap<>();
    /**
     * The Signer copies these onto the connection before it sets its own headers, so a header
     * named like X-Amz-Date or Authorization is overwritten by the signer's value.
     */
    private final Map<String, String> requestProperties = new LinkedHashMap<>();

    protected AwsRequest(@Nullable Signer signer) {
        this.signer = signer;
    }

    /**
     * Sends the request once. nextToken is the paging token of a follow-up call, or null.
     */
    protected abstract AwsResult _send(@Nullable String nextToken) throws IOException;

    @Nullable
    public Signer getSigner() {
        return signer;
    }

    /**
     * The region set on this request, else the signer's default region, else us-east-1.
     */
    @NotNull
    public Region getRegion() {
        if (region != null) return region;
        // For example, with no region set and a signer whose default is euWest1, this gives
        // euWest1; with no signer it gives usEast1.
        if (signer != null && signer.getDefaultRegion() != null) return signer.getDefaultRegion();
        return Region.usEast1;
    }

    /**
     * null goes back to the signer's default region.
     */
    @SuppressWarnings("unchecked")
    public T setRegion(@Nullable Region region) {
        // Only the field changes; defaultSend asks getRegion when it signs, so the region in force
        // at send time is the one used.
        this.region = region;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T setQueryParam(String name, String value) {
        queryParams.put(name, value);
        return (T) this;
    }

    /**
     * POST parameters travel form-encoded in the body.
     */
    @SuppressWarnings("unchecked")
    public T setPostParam(String name, String value) {
        // A name may sit in both maps at once; getParam then prefers the query value and
        // getAllParams the POST value.
        postParams.put(name, value);
        return (T) this;
    }

    /**
     * A member of the JSON body of the JSON APIs; the value is written by Jackson.
     */
    @SuppressWarnings("unchecked")
    public T setJsonParam(String name, Object value) {
        jsonParams.put(name, value);
        return (T) this;
    }

    /**
     * A header sent, and signed, with the request.
     */
    @SuppressWarnings("unchecked")
    public T setRequestProperty(String name, String value) {
        requestProperties.put(name, value);
        return (T) this;
    }

    /**
     * The value of a query parameter, else of a POST parameter, else null.
     */
    @Nullable
    public String getParam(String name) {
        // With page=1 in the query and page=2 in the POST map, this returns 1.
        String value = queryParams.get(name);
        return value != null ? value : postParams.get(name);
    }

    public Map<String, String> getQueryParams() {
        // These are read-only views, not copies, so later setter calls show through them.
        return Collections.unmodifiableMap(queryParams);
    }

    public Map<String, String> getPostParams() {
        return Collections.unmodifiableMap(postParams);
    }

    /**
     * Query and POST parameters together, sorted by name.
     */
    public Map<String, String> getAllParams() {
        Map<String, String> result = new TreeMap<>(queryParams);
        // POST values are put last and win a shared name: with page=1 and page=2 this map holds
        // page=2.
        result.putAll(postParams);
        return result;
    }

    public Map<String, String> getRequestProperties() {
        return Collections.unmodifiableMap(requestProperties);
    }

    /**
     * Sends up to 5 times, doubling a pause of 100 ms (with jitter) between tries. A connection
     * failure is retried and thrown after the last try; a reply with HTTP 5xx or 429 or a
     * throttling error code is retried and returned after the last try, for the caller to validate.
     */
    public AwsResult sendWithRetry() throws IOException {
        long delayMs = FIRST_RETRY_DELAY_MS;
        // The loop has no bound of its own, because on the last attempt every path returns or
        // throws.
        for (int attempt = 1; ; attempt++) {
            try {
                // Every try passes null, so each one goes out as a first call and never as a
                // paging follow-up.
                AwsResult result = _send(null);
                // On the last attempt even a retryable reply is returned rather than thrown; the
                // caller's validate turns it into an exception.
                if (attempt == MAX_ATTEMPTS || !isRetryable(result)) {
                    return result;
                }
                log.warning("AWS answered HTTP " + result.getStatusCode() + " " + result.getErrorCode() + "; retrying attempt " + attempt
                        + " of " + this);
            } catch (IOException e) {
                // Only IOException is caught, so any other exception from _send leaves at once
                // without a retry.
                if (attempt == MAX_ATTEMPTS) throw e;
                log.log(Level.WARNING, "Attempt " + attempt + " failed for " + this + "; retrying", e);
            }
            try {
                // nextLong(delayMs) adds 0 to delayMs-1, so the first pause lasts 100 to 199 ms
                // and the second 200 to 399 ms.
                Thread.sleep(delayMs + ThreadLocalRandom.current().nextLong(delayMs));
            } catch (InterruptedException e) {
                // Restores the interrupt flag, then reports the interruption as an IOException,
                // which callers already handle.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while waiting to retry " + this);
            }
            delayMs *= 2;
        }
    }

    private static boolean isRetryable(AwsResult result) {
        String errorCode = result.getErrorCode();
        // 503 and 429 are retried whatever the body says, and so is a 400 whose code contains
        // "Throttl", such as ThrottlingException; a 400 ValidationException is not.
        return result.getStatusCode() >= 500 || result.getStatusCode() == 429 || (errorCode != null && errorCode.contains("Throttl"));
    }

    /**
     * The URL of a service host, or of the base URL in the system property
     * {@value #ENDPOINT_PROPERTY} with the same file part when that is set.
     */
    protected static URL serviceUrl(String protocol, String host, String file) throws MalformedURLException {
        // The property is read on every call, so changing it at runtime affects later requests.
        String override = System.getProperty(ENDPOINT_PROPERTY);
        if (override != null && !override.isEmpty()) {
            if (override.endsWith("/")) override = override.substring(0, override.length() - 1);
            // protocol and host are ignored on this path; the override supplies its own scheme,
            // host and port.
            return new URL(override + file);
        }
        return new URL(protocol, host, file);
    }

    protected AwsResult defaultSend(URL endpoint, String serviceName, ResponseStyle requestStyle, ResponseStyle responseStyle) throws IOException {
        // Passes no timeout change, a method chosen by the body, no file and the style's default
        // content type.
        return defaultSend(endpoint, -1, serviceName, null, requestStyle, responseStyle, null, null);
    }

    /**
     * Sends with signature version 4. The query parameters go into the URL; the body is the file
     * when one is given, else the JSON parameters for the json style, else the form-encoded POST
     * parameters, else empty.
     *
     * @param timeoutMillis connect and read timeout, or -1 for the connection's defaults
     * @param httpMethod    null for POST when there is a body and GET otherwise
     * @param contentType   null for the style's default
     */
    protected AwsResult defaultSend(URL endpoint,
                                    int timeoutMillis,
                                    String serviceName,
                                    @Nullable String httpMethod,
                                    ResponseStyle requestStyle,
                                    ResponseStyle responseStyle,
                                    @Nullable File body,
                                    @Nullable String contentType) throws IOException {
        if (signer == null) throw new IllegalStateException("Signer must not be null");

        byte[] payload = null;
        String defaultContentType = null;
        // When a file is given, the JSON and POST maps are not sent. Without one, the json style
        // always yields a body, "{}" if no members are set, while the other styles send one only
        // when POST parameters exist.
        if (body == null) {
            if (requestStyle == ResponseStyle.json) {
                payload = objectMapper.writeValueAsBytes(jsonParams);
                defaultContentType = "application/x-amz-json-1.0";
            } else if (!postParams.isEmpty()) {
                payload = IOUtils.urlEncodeMap(postParams).getBytes(StandardCharsets.UTF_8);
                defaultContentType = "application/x-www-form-urlencoded; charset=utf-8";
            }
        } else {
            defaultContentType = "binary/octet-stream";
        }
        boolean hasBody = body != null || payload != null;

        // The same queryParams map goes to the signer below, so the signed query matches what is
        // encoded into the URL here.
        URL url = queryParams.isEmpty() ? endpoint : new URL(endpoint.toExternalForm() + "?" + IOUtils.urlEncodeMap(queryParams));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // For example, the none style with no file and no POST parameters gives GET; the json
        // style always gives POST unless httpMethod says otherwise.
        connection.setRequestMethod(httpMethod != null ? httpMethod : (hasBody ? "POST" : "GET"));
        connection.setUseCaches(false);
        // 0 is passed on and means no timeout to HttpURLConnection; only a negative value keeps
        // the defaults.
        if (timeoutMillis >= 0) {
            connection.setConnectTimeout(timeoutMillis);
            connection.setReadTimeout(timeoutMillis);
        }
        if (hasBody) {
            connection.setDoOutput(true);
            // Content-Type is set before signing, so it lands among the signed headers.
            connection.setRequestProperty("Content-Type", contentType != null ? contentType : defaultContentType);
        }

        if (body != null) {
            // A file is hashed in a separate pass because the signature needs the payload hash
            // before the body is written, so the file is read twice.
            signer.signRequestV4WithPayloadHash(connection, getRegion(), serviceName, this, queryParams, Signer.sha256Hex(body));
            // Fixed-length mode must be set before getOutputStream connects; it sends
            // Content-Length and streams the file instead of buffering it.
            connection.setFixedLengthStreamingMode(body.length());
            try (InputStream in = new FileInputStream(body); OutputStream out = connection.getOutputStream()) {
                in.transferTo(out);
            }
        } else {
            // Signing sets headers, so it must come before getOutputStream, which connects and
            // fixes the headers.
            signer.signRequestV4(connection, getRegion(), serviceName, this, queryParams, payload);
            if (payload != null) {
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(payload);
                }
            }
        }

        // download reads the status and the whole body before returning, so the result is complete
        // when sendWithRetry inspects it.
        return new AwsResult(connection, responseStyle, this).download();
    }

    @Override
    public String toString() {
        // POST and JSON parameters show only their names while query values appear in full; this
        // string goes into retry logs and error messages.
        return getClass().getSimpleName() + "{region=" + getRegion().code + ", queryParams=" + queryParams + ", postParams=" + postParams.keySet()
                + ", jsonParams=" + jsonParams.keySet() + '}';
    }
}
