/*
 * Computes AWS request signatures from an access key and a secret key, with an optional session
 * token. signRequestV4 sets X-Amz-Date, the payload hash, the token and an Authorization header on
 * an unconnected HttpURLConnection. It builds the canonical request from the method, path, query
 * map and every header already on the connection. signRequestV2WithQueryParams instead returns a
 * new URL with the signature parameters appended. getSignerForRole resolves credentials through
 * one shared SDK provider, and the static helpers do the encoding, hashing and hex both schemes
 * rely on.
 */
package com.nortetix.aws;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import software.amazon.awssdk.auth.credentials.AwsCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.core.exception.SdkClientException;

/**
 * Holds one set of AWS credentials and signs requests with them: signature version 2 in the query
 * string (SimpleDB) and signature version 4 in the Authorization header (everything else).
 */
public class Signer {
    /**
     * This name appears both in the string to sign and at the head of the Authorization header.
     */
    private static final String V4_ALGORITHM = "AWS4-HMAC-SHA256";
    /**
     * These formatters carry no zone; they are only applied to UTC times, so the literal 'Z'
     * holds.
     */
    private static final DateTimeFormatter V2_TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    private static final DateTimeFormatter V4_TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'");
    /**
     * The eight-digit day, used in the scope and as the first input of the key derivation.
     */
    private static final DateTimeFormatter V4_DATE = DateTimeFormatter.ofPattern("yyyyMMdd");

    /**
     * Created on first use; the SDK's provider caches the role credentials and refreshes them
     * before they expire.
     */
    private static AwsCredentialsProvider roleCredentialsProvider;

    @NotNull
    private final String accessKey;
    @NotNull
    private final String secretKey;
    /**
     * null means long-term keys: no SecurityToken parameter and no X-Amz-Security-Token header are
     * sent.
     */
    @Nullable
    private final String sessionToken;
    @Nullable
    private final Region defaultRegion;

    public Signer(@NotNull String accessKey, @NotNull String secretKey, @Nullable Region defaultRegion) {
        this(accessKey, secretKey, null, defaultRegion);
    }

    /**
     * sessionToken belongs to temporary credentials, such as those of a role; it is sent with every
     * signed request.
     */
    public Signer(@NotNull String accessKey, @NotNull String secretKey, @Nullable String sessionToken, @Nullable Region defaultRegion) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.sessionToken = sessionToken;
        this.defaultRegion = defaultRegion;
    }

    /**
     * A signer for the credentials this process runs with: those of the EC2 instance or container
     * role, or whatever else the AWS SDK's default provider chain finds first. It has no default
     * region.
     */
    public static Signer getSignerForRole() throws IOException {
        try {
            AwsCredentialsProvider provider;
            // Created lazily under the class lock so concurrent first calls share one provider;
            // credentials are resolved outside the lock.
            synchronized (Signer.class) {
                if (roleCredentialsProvider == null) {
                    roleCredentialsProvider = DefaultCredentialsProvider.builder().build();
                }
                provider = roleCredentialsProvider;
            }
            // Each call resolves again, and the returned Signer keeps the values it got, since its
            // fields never change.
            AwsCredentials credentials = provider.resolveCredentials();
            // Only session credentials carry a token; other credential types give null.
            String token = credentials instanceof AwsSessionCredentials ? ((AwsSessionCredentials) credentials).sessionToken() : null;
            return new Signer(credentials.accessKeyId(), credentials.secretAccessKey(), token, null);
        } catch (SdkClientException e) {
            // SDK failures, such as finding no credentials in the chain, are reported as
            // IOException.
            throw new IOException("Could not get the credentials of the current role", e);
        }
    }

    @NotNull
    public String getAccessKey() {
        return accessKey;
    }

    @Nullable
    public Region getDefaultRegion() {
        return defaultRegion;
    }

    /**
     * Signs with signature version 2 (HmacSHA256) over the given parameters, which must be all the
     * parameters the request sends, in its URL or its body. Returns url with AWSAccessKeyId,
     * SignatureMethod, SignatureVersion, Timestamp, SecurityToken (for temporary credentials) and
     * Signature appended to its query string.
     */
    public URL signRequestV2WithQueryParams(URL url, String method, Map<String, String> params) throws MalformedURLException {
        // Insertion order is the order these are appended to the URL, with Signature added last
        // once it is computed.
        Map<String, String> authParams = new LinkedHashMap<>();
        authParams.put("AWSAccessKeyId", accessKey);
        authParams.put("SignatureMethod", "HmacSHA256");
        authParams.put("SignatureVersion", "2");
        authParams.put("Timestamp", ZonedDateTime.now(ZoneOffset.UTC).format(V2_TIMESTAMP));
        if (sessionToken != null) authParams.put("SecurityToken", sessionToken);

        // The caller's params and the auth parameters are signed together, but only the auth
        // parameters are appended below, so the caller must already send params in the URL or
        // body.
        SortedMap<String, String> signedParams = new TreeMap<>(params);
        signedParams.putAll(authParams);
        // An empty path is signed as "/".
        String path = url.getPath().isEmpty() ? "/" : url.getPath();
        // Four lines: the method, the lower-cased host with any non-default port, the path, and
        // the sorted encoded query.
        String stringToSign = method + "\n" + hostHeader(url).toLowerCase(Locale.ROOT) + "\n" + path + "\n" + canonicalQuery(signedParams);
        // Version 2 signs with the raw secret key and Base64 output, unlike version 4, which
        // derives a key and uses hex.
        authParams.put("Signature", Base64.getEncoder().encodeToString(hmacSha256(secretKey.getBytes(StandardCharsets.UTF_8), stringToSign)));

        StringBuilder result = new StringBuilder(url.toExternalForm());
        // Uses '&' when the URL already has a query, otherwise starts one with '?'.
        char separator = url.getQuery() == null ? '?' : '&';
        for (Map.Entry<String, String> param : authParams.entrySet()) {
            // Slashes are encoded here, so the Base64 characters '+', '/' and '=' become %2B, %2F
            // and %3D.
            result.append(separator).append(uriEncode(param.getKey(), true)).append('=').append(uriEncode(param.getValue(), true));
            separator = '&';
        }
        return new URL(result.toString());
    }

    /**
     * Signs with signature version 4. The connection must not be connected yet and must have its
     * method set. The request's headers are set on the connection, then X-Amz-Date,
     * X-Amz-Content-Sha256, X-Amz-Security-Token (for temporary credentials) and Authorization;
     * every header set on the connection is signed.
     *
     * @param queryParams the parameters in the connection's query string, or null for none
     * @param payload     the body that will be sent, or null for an empty body
     */
    public void signRequestV4(HttpURLConnection connection, Region region, String service, @Nullable AwsRequest<?> request,
                              @Nullable Map<String, String> queryParams, @Nullable byte[] payload) {
        // A null payload is hashed as zero bytes, the empty-body hash.
        signRequestV4WithPayloadHash(connection, region, service, request, queryParams, hex(sha256(payload == null ? new byte[0] : payload)));
    }

    void signRequestV4WithPayloadHash(HttpURLConnection connection, Region region, String service, @Nullable AwsRequest<?> request,
                                      @Nullable Map<String, String> queryParams, String payloadHash) {
        // The request's headers go on first so they are among the headers signed below.
        if (request != null) {
            request.getRequestProperties().forEach(connection::setRequestProperty);
        }
        // A single instant feeds both amzDate and date, so the two cannot disagree across
        // midnight.
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        String amzDate = now.format(V4_TIMESTAMP);
        String date = now.format(V4_DATE);
        connection.setRequestProperty("X-Amz-Date", amzDate);
        connection.setRequestProperty("X-Amz-Content-Sha256", payloadHash);
        if (sessionToken != null) connection.setRequestProperty("X-Amz-Security-Token", sessionToken);

        URL url = connection.getURL();
        SortedMap<String, String> headers = new TreeMap<>();
        // host is always signed, built the same way the connection will send it.
        headers.put("host", hostHeader(url));
        for (Map.Entry<String, List<String>> header : connection.getRequestProperties().entrySet()) {
            // Entries without a name are skipped, since they cannot form a header line.
            if (header.getKey() == null) continue;
            StringBuilder values = new StringBuilder();
            for (String value : header.getValue()) {
                if (values.length() > 0) values.append(',');
                // Runs of spaces collapse and ends are trimmed: " a   b " becomes "a b", and
                // several values of one header are joined by commas.
                values.append(value.trim().replaceAll(" +", " "));
            }
            // Names are lower-cased into a sorted map, so the canonical headers and SignedHeaders
            // share one order.
            headers.put(header.getKey().toLowerCase(Locale.ROOT), values.toString());
        }
        StringBuilder canonicalHeaders = new StringBuilder();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            canonicalHeaders.append(header.getKey()).append(':').append(header.getValue()).append('\n');
        }
        // For example "content-type;host;x-amz-content-sha256;x-amz-date".
        String signedHeaders = String.join(";", headers.keySet());

        // URL keeps the path as sent. S3 signs it so; every other service encodes it once more
        String path = url.getPath().isEmpty() ? "/" : url.getPath();
        // For a service other than s3, a path "/a%20b" becomes "/a%2520b" because '%' is encoded
        // again, while slashes stay.
        String canonicalUri = "s3".equals(service) ? path : uriEncode(path, false);

        String canonicalRequest = connection.getRequestMethod() + "\n"
                + canonicalUri + "\n"
                + canonicalQuery(queryParams == null ? Collections.emptyMap() : queryParams) + "\n"
                + canonicalHeaders + "\n"
                + signedHeaders + "\n"
                + payloadHash;

        // Shaped like day/eu-west-1/s3/aws4_request, and repeated in the Credential part of the
        // Authorization header.
        String scope = date + "/" + region.code + "/" + service + "/aws4_request";
        String stringToSign = V4_ALGORITHM + "\n" + amzDate + "\n" + scope + "\n" + hex(sha256(canonicalRequest.getBytes(StandardCharsets.UTF_8)));

        // The key is derived by chained HMACs over the day, region, service and "aws4_request",
        // starting from "AWS4" plus the secret key.
        byte[] key = hmacSha256(("AWS4" + secretKey).getBytes(StandardCharsets.UTF_8), date);
        key = hmacSha256(key, region.code);
        key = hmacSha256(key, service);
        key = hmacSha256(key, "aws4_request");
        String signature = hex(hmacSha256(key, stringToSign));

        // Authorization is set last, after the header map was built, so it is never among the
        // signed headers.
        connection.setRequestProperty("Authorization",
                V4_ALGORITHM + " Credential=" + accessKey + "/" + scope + ", SignedHeaders=" + signedHeaders + ", Signature=" + signature);
    }

    /**
     * The Host header HttpURLConnection sends: the host, with the port only when it is not the
     * protocol's default.
     */
    private static String hostHeader(URL url) {
        int port = url.getPort();
        return (port == -1 || port == url.getDefaultPort()) ? url.getHost() : url.getHost() + ":" + port;
    }

    /**
     * Parameters sorted by encoded name, each name=value encoded as RFC 3986 says, joined by '&'.
     */
    private static String canonicalQuery(Map<String, String> params) {
        // Encoding happens before sorting, so the order follows the encoded names.
        SortedMap<String, String> encoded = new TreeMap<>();
        for (Map.Entry<String, String> param : params.entrySet()) {
            encoded.put(uriEncode(param.getKey(), true), uriEncode(param.getValue(), true));
        }
        StringBuilder result = new StringBuilder();
        for (Map.Entry<String, String> param : encoded.entrySet()) {
            if (result.length() > 0) result.append('&');
            result.append(param.getKey()).append('=').append(param.getValue());
        }
        return result.toString();
    }

    /**
     * Percent-encodes every UTF-8 byte except the unreserved characters A-Z a-z 0-9 - _ . ~, and
     * except '/' when encodeSlash is false, with upper-case hex digits.
     */
    public static String uriEncode(String value, boolean encodeSlash) {
        StringBuilder result = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            // c is the unsigned byte, so every byte of a multi-byte character (0x80 and up) is
            // percent-encoded.
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '~'
                    || (c == '/' && !encodeSlash)) {
                result.append(c);
            } else {
                // The nibbles are masked, which keeps negative bytes right: 'é' (UTF-8 C3 A9)
                // becomes "%C3%A9", and a space becomes "%20".
                result.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)))
                      .append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
            }
        }
        return result.toString();
    }

    private static byte[] hmacSha256(byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The hex SHA-256 of a file's contents, read in chunks.
     */
    static String sha256Hex(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[64 * 1024];
            int count;
            // read returns -1 at end of file; it cannot return 0 here because the buffer is never
            // empty.
            while ((count = in.read(buffer)) > 0) {
                digest.update(buffer, 0, count);
            }
            return hex(digest.digest());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Lower-case hex, two digits per byte, so a SHA-256 digest becomes 64 characters.
            result.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return result.toString();
    }
}
