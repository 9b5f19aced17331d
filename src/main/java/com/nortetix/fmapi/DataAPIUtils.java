/*
 * Static helpers for raw HTTP calls: startRequest opens and configures a connection for a method
 * and content type, and write sends a UTF-8 string or a byte array as its body. The public
 * ObjectMapper is one static instance for callers to share.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class DataAPIUtils {
    public static final ObjectMapper objectMapper = new ObjectMapper();
    private static Field connectionMethodField;
    private static Field delegateField;

    private DataAPIUtils() {
    }

    public static void write(String data, HttpURLConnection conn) throws IOException {
        write(data.getBytes(StandardCharsets.UTF_8), conn);
    }

    public static void write(byte[] data, HttpURLConnection conn) throws IOException {
        // Output must be enabled first, because HttpURLConnection refuses getOutputStream
        // otherwise.
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(data);
        } catch (IOException e) {
            throw new IOException("Problem writing " + data.length + " bytes to " + conn.getURL() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Opens the connection without connecting; the caller still writes any body and reads the
     * response.
     */
    static HttpURLConnection startRequest(URL url, String requestMethod, @Nullable String contentType) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        switch (requestMethod) {
            case "GET":
            case "DELETE":
                connection.setRequestMethod(requestMethod);
                break;
            case "POST":
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                break;
            // HttpURLConnection rejects PATCH in setRequestMethod, so the request goes out as POST
            // and the override header asks the server to treat it as PATCH.
            case "PATCH":
                // PATCH not allowed directly! Override
                connection.setRequestMethod("POST");
                connection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
                connection.setDoOutput(true);
                break;
            // Other names go straight to setRequestMethod, which throws ProtocolException for
            // methods HttpURLConnection does not support.
            default:
                connection.setRequestMethod(requestMethod);
                break;
        }

        // Only the JSON and multipart content types are set. Null sends no Content-Type header,
        // and any other value, such as text/plain, throws before the connection is used.
        if ("application/json".equals(contentType) || "multipart/form-data".equals(contentType)) {
            connection.setRequestProperty("Content-Type", contentType);
        } else if (contentType != null) {
            throw new IllegalArgumentException(contentType + " is not a known Content-Type.");
        }

        // 3,600,000 ms is one hour, which gives slow server operations time to finish before a
        // read times out.
        connection.setReadTimeout(3600000); // Wait an hour

        return connection;
    }

    private static void setMethod(HttpURLConnection connection, String method) {
        try {
            connection.setRequestMethod(method);
        } catch (ProtocolException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Adds the given methods to the request methods HttpURLConnection accepts, via reflection.
     */
    private static void allowMethods(String... methods) {
        try {
            Field methodsField = HttpURLConnection.class.getDeclaredField("methods");

            Field modifiersField = Field.class.getDeclaredField("modifiers");
            modifiersField.setAccessible(true);
            modifiersField.setInt(methodsField, methodsField.getModifiers() & ~Modifier.FINAL);

            methodsField.setAccessible(true);

            String[] oldMethods = (String[]) methodsField.get(null);
            Set<String> methodsSet = new LinkedHashSet<>(Arrays.asList(oldMethods));
            methodsSet.addAll(Arrays.asList(methods));
            String[] newMethods = methodsSet.toArray(new String[0]);

            methodsField.set(null /*static field*/, newMethods);
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }
}
