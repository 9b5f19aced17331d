/*
 * Wraps one sent HttpURLConnection. download reads the status and the full body into memory once.
 * It parses XML when the style asks for it or when a failure body starts with '<', and fills in
 * the AWS error code and message for any non-2xx reply. validate later turns a failure into an
 * exception carrying this result, and the getters work only on the stored bytes, so the body can
 * be read any number of times.
 */
package com.nortetix.aws;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nortetix.aws.exception.AWSRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The reply to one AWS call: its HTTP status, its body and, for failures, the AWS error code and
 * message read from the XML or JSON error body.
 */
public class AwsResult {
    /**
     * Used only to read JSON error bodies.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    private final HttpURLConnection connection;
    private final ResponseStyle responseStyle;
    private final AwsRequest<?> request;

    private boolean downloaded = false;
    /**
     * Stays -1 until download, and getStatusCode returns that before then.
     */
    private int statusCode = -1;
    private byte[] response;
    @Nullable
    private Document document;
    @Nullable
    private String errorCode;
    @Nullable
    private String errorMessage;

    public AwsResult(HttpURLConnection connection, ResponseStyle responseStyle, AwsRequest<?> request) {
        this.connection = connection;
        this.responseStyle = responseStyle;
        this.request = request;
    }

    /**
     * Reads the status and the whole body and closes the connection's stream. Later calls return at
     * once. A body that should be XML but does not parse throws AWSRuntimeException.
     */
    public AwsResult download() throws IOException {
        if (downloaded) return this;

        statusCode = connection.getResponseCode();
        // getInputStream throws for 4xx and 5xx statuses, so error bodies come from
        // getErrorStream, which is null when there is no body.
        InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
        if (in == null) {
            response = new byte[0];
        } else {
            try (in) {
                response = in.readAllBytes();
            }
        }
        // Set before parsing: if parseXml throws, a later download returns at once, keeping the
        // raw body but with no document.
        downloaded = true;

        boolean isXml = response.length > 0 && firstCharacter() == '<';
        // An xml-style 200 with a body is parsed, and so is a json-style 400 whose body starts
        // with '<'. A json-style 400 starting with '{' and an empty xml-style 204 get no document.
        if ((responseStyle == ResponseStyle.xml && response.length > 0) || (!isSuccess() && isXml)) {
            document = parseXml();
        }
        if (!isSuccess()) {
            readError();
        }
        return this;
    }

    private char firstCharacter() {
        // Leading whitespace is trimmed, so a newline before '<' still counts as XML; an empty
        // body yields ' ', which matches neither '<' nor '{'.
        String text = getResponseAsString().trim();
        return text.isEmpty() ? ' ' : text.charAt(0);
    }

    private Document parseXml() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(response));
        } catch (Exception e) {
            throw new AWSRuntimeException("AWS reply with HTTP " + statusCode + " is not XML: " + getResponseAsString() + "; request: " + request, e);
        }
    }

    /**
     * XML errors carry Code and Message elements; JSON errors carry __type (or code) and message.
     */
    private void readError() {
        if (document != null) {
            errorCode = firstText("Code");
            errorMessage = firstText("Message");
        } else if (response.length > 0 && firstCharacter() == '{') {
            try {
                JsonNode error = objectMapper.readTree(response);
                // __type wins over code. asText(null) on a missing code gives null, so a body with
                // neither leaves errorCode null.
                String type = error.has("__type") ? error.get("__type").asText() : error.path("code").asText(null);
                if (type != null) {
                    // "com.amazon.coral.service#UnrecognizedClientException" names the code after '#'
                    type = type.substring(type.lastIndexOf('#') + 1);
                    // A type such as "Throttling:extra" keeps only the part before the first
                    // colon, giving "Throttling".
                    int colon = type.indexOf(':');
                    errorCode = colon < 0 ? type : type.substring(0, colon);
                }
                // The lower-case message member wins over Message.
                errorMessage = error.has("message") ? error.get("message").asText() : error.path("Message").asText(null);
            } catch (IOException e) {
                // A body that starts with '{' but is not valid JSON keeps its raw text as the
                // message and gets no code.
                errorMessage = getResponseAsString();
            }
        } else {
            // Plain-text and empty bodies become the message as they are, and errorCode stays
            // null, so isRetryable then goes by the status alone.
            errorMessage = getResponseAsString();
        }
    }

    @Nullable
    private String firstText(String tagName) {
        NodeList nodes = document.getElementsByTagName(tagName);
        // Takes the first element of that name in document order, or null if there is none.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    private boolean isSuccess() {
        // Only 200 to 299 count; a 3xx status is treated as a failure and has its error read.
        return statusCode >= 200 && statusCode < 300;
    }

    /**
     * Throws AWSRuntimeException unless the reply has a 2xx status.
     */
    public AwsResult validate() {
        if (!downloaded) throw new IllegalStateException("The result must be downloaded before it is validated");
        if (!isSuccess()) {
            // The exception receives this result along with the request's string form.
            throw new AWSRuntimeException("AWS request failed: " + request, this);
        }
        return this;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * The AWS error code of a failed reply, such as NoSuchDomain; null for a success.
     */
    @Nullable
    public String getErrorCode() {
        return errorCode;
    }

    @Nullable
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * The parsed XML body, or null when the body is empty or not XML.
     */
    @Nullable
    public Document getDocument() {
        return document;
    }

    public String getResponseAsString() {
        // Decodes the stored bytes again on each call; it works only after download has filled
        // response.
        return new String(response, StandardCharsets.UTF_8);
    }

    public InputStream getResponseStream() {
        return new ByteArrayInputStream(response);
    }
}
