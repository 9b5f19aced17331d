/*
 * One loopback HTTP server answers for all these services and tells them apart by signature
 * version and credential scope, where AWS uses a separate host per service and region. All state
 * is kept in memory and is lost on close.
 */
package stubs.aws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for Amazon Web Services, which cannot be had here: SimpleDB, CloudWatch, Kinesis Data
 * Firehose, SQS, S3 and STS on one local HTTP server, keeping everything in memory. It checks every
 * request's signature (version 2 in the query for SimpleDB, version 4 in the Authorization header
 * for the rest) against its own keys: one access key made at start-up for its account, plus the
 * temporary keys its STS hands out for assumed roles. A request signed with a wrong secret key, or
 * not signed, is refused as AWS refuses it. Requests reach it by their signature: SimpleDB by the
 * version 2 parameters, the others by the service named in the version 4 credential scope.
 * <p>
 * Point the aws library at it with the system property com.nortetix.aws.endpoint and the AWS SDK
 * (for STS) with aws.endpointUrlSts, both set to {@link #getEndpoint()}; the AWS SDK reaches its DynamoDB
 * and DynamoDB Streams ({@link DynamoDbService}) through aws.endpointUrlDynamoDb and
 * aws.endpointUrlDynamoDbStreams. Queues, delivery streams
 * and buckets are made through {@link #createQueue}, {@link #createDeliveryStream} and
 * {@link #createBucket}.
 * <p>
 * Run: {@code java stubs.aws.AwsStandIn [port] [queue:NAME] [stream:NAME] [bucket:NAME]...}
 */
public class AwsStandIn implements AutoCloseable {
    private static final Logger log = Logger.getLogger(AwsStandIn.class.getName());
    private static final SecureRandom random = new SecureRandom();
    private static final Pattern V4_AUTHORIZATION =
            Pattern.compile("AWS4-HMAC-SHA256 Credential=([^/]+)/(\\d{8})/([^/]+)/([^/]+)/aws4_request, ?SignedHeaders=([^,]+), ?Signature=([0-9a-f]+)");

    /**
     * One set of keys the stand-in accepts, with the identity STS reports for it.
     */
    record Credential(String accessKey, String secretKey, String sessionToken, String account, String arn, String userId, Instant expiration) {
    }

    /**
     * A parsed request: its parameters (query string and form body together), its query
     * parameters alone, its body, and after the signature check the credential and service.
     */
    static final class Call {
        final HttpExchange exchange;
        final String method;
        final String path;
        final byte[] body;
        final Map<String, String> queryParams;
        final Map<String, String> params;
        String service;
        Credential credential;

        Call(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.body = exchange.getRequestBody().readAllBytes();
            this.queryParams = parseForm(exchange.getRequestURI().getRawQuery());
            this.params = new LinkedHashMap<>(queryParams);
            String contentType = header("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String param(String name) {
            return params.get(name);
        }

        String requireParam(String name) {
            String value = params.get(name);
            if (value == null) throw new AwsError(400, "MissingParameter", "The request must contain the parameter " + name);
            return value;
        }
    }

    /**
     * An answer: status, content type, body and extra headers.
     */
    record Reply(int status, String contentType, byte[] body, Map<String, String> headers) {
        static Reply xml(String xml) {
            return new Reply(200, "text/xml", ("<?xml version=\"1.0\"?>\n" + xml).getBytes(StandardCharsets.UTF_8), Map.of());
        }

        static Reply json(String json) {
            return new Reply(200, "application/x-amz-json-1.1", json.getBytes(StandardCharsets.UTF_8), Map.of());
        }
    }

    /**
     * An AWS error reply: HTTP status, error code and message, written in the service's format.
     */
    static final class AwsError extends RuntimeException {
        final int status;
        final String code;

        AwsError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String accountId;
    private final Credential rootCredential;
    private final Map<String, Credential> credentials = new ConcurrentHashMap<>();

    final SimpleDbService simpleDb = new SimpleDbService();
    final CloudWatchService cloudWatch = new CloudWatchService();
    final FirehoseService firehose;
    final SqsService sqs;
    final S3Service s3 = new S3Service();
    final StsService sts;
    final DynamoDbService dynamoDb;

    /**
     * Starts on a free port of the loopback address.
     */
    public AwsStandIn() throws IOException {
        this(0);
    }

    public AwsStandIn(int port) throws IOException {
        accountId = String.format("%012d", Math.abs(random.nextLong()) % 1_000_000_000_000L);
        rootCredential = new Credential("AKIA" + randomKey(16), randomSecret(), null, accountId, "arn:aws:iam::" + accountId + ":user/standin",
                "AIDA" + randomKey(17), null);
        credentials.put(rootCredential.accessKey(), rootCredential);
        firehose = new FirehoseService(accountId);
        sqs = new SqsService(accountId);
        sts = new StsService(this);
        dynamoDb = new DynamoDbService(accountId);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * The base URL to put in com.nortetix.aws.endpoint and aws.endpointUrlSts.
     */
    public String getEndpoint() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public String getAccessKey() {
        return rootCredential.accessKey();
    }

    public String getSecretKey() {
        return rootCredential.secretKey();
    }

    public String getAccountId() {
        return accountId;
    }

    /**
     * Returns the queue's URL in AWS form (https://sqs.us-east-1.amazonaws.com/ACCOUNT/NAME); a
     * received message stays invisible for visibilityTimeoutSeconds unless the receive sets its own.
     */
    public String createQueue(String name, int visibilityTimeoutSeconds) {
        return sqs.createQueue(name, visibilityTimeoutSeconds);
    }

    /**
     * Puts a message into a queue, as SendMessage does, and returns its message id.
     */
    public String sendMessage(String queueName, String body) {
        return sqs.sendMessage(queueName, body);
    }

    /**
     * How many times the queue's messages have been handed out, counting every redelivery.
     */
    public int getDeliveryCount(String queueName) {
        return sqs.getDeliveryCount(queueName);
    }

    public void createDeliveryStream(String name) {
        firehose.createDeliveryStream(name);
    }

    /**
     * The records a delivery stream has received, in order.
     */
    public List<byte[]> getRecords(String deliveryStreamName) {
        return firehose.getRecords(deliveryStreamName);
    }

    public void createBucket(String name) {
        s3.createBucket(name);
    }

    /**
     * The object's bytes, or null when there is no such object.
     */
    public byte[] getObject(String bucket, String key) {
        return s3.getObject(bucket, key);
    }

    /**
     * The object's storage class, STANDARD when its upload named none, or null when there is no such object.
     */
    public String getStorageClass(String bucket, String key) {
        return s3.getStorageClass(bucket, key);
    }

    @Override
    public void close() {
        // interrupting first lets waiting long polls end with an answer
        executor.shutdownNow();
        try {
            executor.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server.stop(0);
    }

    Credential issueTemporaryCredential(String account, String arn, String userId, Instant expiration) {
        Credential credential = new Credential("ASIA" + randomKey(16), randomSecret(), randomSecret() + randomSecret(), account, arn, userId, expiration);
        credentials.put(credential.accessKey(), credential);
        return credential;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        Call call = null;
        try {
            call = new Call(exchange);
            try {
                if (call.params.containsKey("Signature")) {
                    call.service = "sdb";
                    checkSignatureV2(call);
                } else {
                    checkSignatureV4(call);
                }
                reply = switch (call.service) {
                    case "sdb" -> simpleDb.handle(call);
                    case "monitoring" -> cloudWatch.handle(call);
                    case "firehose" -> firehose.handle(call);
                    case "sqs" -> sqs.handle(call);
                    case "s3" -> s3.handle(call);
                    case "sts" -> sts.handle(call);
                    case "dynamodb" -> dynamoDb.handle(call);
                    default -> throw new AwsError(400, "UnknownService", "This stand-in does not offer the service " + call.service);
                };
            } catch (AwsError e) {
                reply = errorReply(call, e);
            }
        } catch (Exception e) {
            log.log(Level.WARNING, "AWS stand-in failed on " + exchange.getRequestURI(), e);
            reply = errorReply(call, new AwsError(500, "InternalFailure", String.valueOf(e)));
        }
        reply.headers().forEach((name, value) -> exchange.getResponseHeaders().add(name, value));
        exchange.getResponseHeaders().set("Content-Type", reply.contentType());
        // Every reply, S3's included, gets x-amzn-RequestId, where S3 itself sends
        // x-amz-request-id.
        exchange.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
        boolean empty = reply.body().length == 0;
        exchange.sendResponseHeaders(reply.status(), empty ? -1 : reply.body().length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body());
            }
        }
        exchange.close();
    }

    /**
     * Each service writes errors its own way: SimpleDB in a Response/Errors document, S3 in an
     * Error document, the JSON services as __type and message, the query services in ErrorResponse.
     */
    private static Reply errorReply(Call call, AwsError e) {
        String service = call == null || call.service == null ? "" : call.service;
        String requestId = UUID.randomUUID().toString();
        boolean json = "firehose".equals(service) || call != null && call.header("X-Amz-Target") != null;
        byte[] body;
        String contentType = "text/xml";
        if ("sdb".equals(service)) {
            // BoxUsage is the same fixed figure on every error, where SimpleDB reports the usage
            // of the request.
            body = ("<?xml version=\"1.0\"?>\n<Response><Errors><Error><Code>" + xml(e.code) + "</Code><Message>" + xml(e.getMessage())
                    + "</Message><BoxUsage>0.0000219907</BoxUsage></Error></Errors><RequestID>" + requestId + "</RequestID></Response>")
                    .getBytes(StandardCharsets.UTF_8);
        } else if ("s3".equals(service)) {
            body = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + xml(e.code) + "</Code><Message>" + xml(e.getMessage())
                    + "</Message><RequestId>" + requestId + "</RequestId></Error>").getBytes(StandardCharsets.UTF_8);
        } else if (json) {
            contentType = "application/x-amz-json-1.1";
            body = ("{\"__type\":\"" + e.code + "\",\"message\":\"" + e.getMessage().replace("\\", "\\\\").replace("\"", "\\\"") + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
        } else {
            body = ("<?xml version=\"1.0\"?>\n<ErrorResponse><Error><Type>" + (e.status < 500 ? "Sender" : "Receiver") + "</Type><Code>" + xml(e.code)
                    + "</Code><Message>" + xml(e.getMessage()) + "</Message></Error><RequestId>" + requestId + "</RequestId></ErrorResponse>")
                    .getBytes(StandardCharsets.UTF_8);
        }
        return new Reply(e.status, contentType, body, json ? Map.of("x-amzn-ErrorType", e.code) : Map.of());
    }

    /**
     * Signature version 2: HMAC over "METHOD\nhost\npath\n" and every parameter but Signature,
     * sorted and encoded as RFC 3986 says.
     */
    private void checkSignatureV2(Call call) {
        // Timestamp and Expires are not checked, where SimpleDB refuses requests whose time has
        // passed or is far off.
        Credential credential = credentialFor(call.param("AWSAccessKeyId"), call.param("SecurityToken"));
        if (!"2".equals(call.param("SignatureVersion"))) {
            throw new AwsError(400, "InvalidParameterValue", "Only signature version 2 is supported");
        }
        if (!"HmacSHA256".equals(call.param("SignatureMethod"))) {
            throw new AwsError(400, "InvalidParameterValue", "Unknown SignatureMethod " + call.param("SignatureMethod"));
        }
        Map<String, String> signed = new TreeMap<>(call.params);
        signed.remove("Signature");
        String stringToSign = call.method + "\n" + call.header("Host").toLowerCase(Locale.ROOT) + "\n" + (call.path.isEmpty() ? "/" : call.path)
                + "\n" + canonicalQuery(signed);
        String expected = Base64.getEncoder().encodeToString(hmac("HmacSHA256", credential.secretKey().getBytes(StandardCharsets.UTF_8), stringToSign));
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), call.param("Signature").getBytes(StandardCharsets.UTF_8))) {
            throw new AwsError(403, "SignatureDoesNotMatch",
                    "The request signature we calculated does not match the signature you provided. Check your AWS Secret Access Key and signing method.");
        }
        call.credential = credential;
    }

    /**
     * Signature version 4: the canonical request is rebuilt from what arrived (method, path,
     * query, the signed headers and the body's SHA-256) and signed with the key derived for the
     * credential scope.
     */
    private void checkSignatureV4(Call call) {
        String authorization = call.header("Authorization");
        // Only the Authorization header is read. A request signed in the query string, as
        // presigned URLs are, is refused here, where AWS accepts it.
        Matcher matcher = authorization == null ? null : V4_AUTHORIZATION.matcher(authorization);
        if (matcher == null || !matcher.matches()) {
            throw new AwsError(403, "MissingAuthenticationToken", "Request is missing a valid Authentication Token");
        }
        String date = matcher.group(2);
        // Any region in the scope is accepted and used only to derive the key, while AWS refuses a
        // scope that names the wrong region.
        String region = matcher.group(3);
        call.service = matcher.group(4);
        Credential credential = credentialFor(matcher.group(1), call.header("X-Amz-Security-Token"));
        String amzDate = call.header("X-Amz-Date");
        // Only the date part of X-Amz-Date is compared with the scope, and the time is not checked
        // for skew, where AWS refuses requests more than 15 minutes off.
        if (amzDate == null || !amzDate.startsWith(date)) {
            throw new AwsError(400, "IncompleteSignature", "X-Amz-Date is missing or does not match the credential scope date");
        }

        String bodyHash = hex(sha256(call.body));
        String payloadHash = call.header("X-Amz-Content-Sha256");
        // A missing X-Amz-Content-Sha256 falls back to the body's hash for every service, S3
        // included, though S3 requires that header on signature version 4 requests.
        if (payloadHash == null) {
            payloadHash = bodyHash;
        } else if (!payloadHash.equals("UNSIGNED-PAYLOAD") && !payloadHash.equals(bodyHash)) {
            throw new AwsError(400, "XAmzContentSHA256Mismatch", "The provided 'x-amz-content-sha256' header does not match what was computed.");
        }

        String signedHeaders = matcher.group(5);
        StringBuilder canonicalHeaders = new StringBuilder();
        // Whatever headers the client lists are used, and host is not required among them, though
        // AWS requires host to be signed.
        for (String name : signedHeaders.split(";")) {
            List<String> values = call.exchange.getRequestHeaders().get(name);
            if (values == null) throw new AwsError(403, "SignatureDoesNotMatch", "Signed header " + name + " is missing");
            List<String> trimmed = new ArrayList<>();
            for (String value : values) trimmed.add(value.trim().replaceAll(" +", " "));
            canonicalHeaders.append(name).append(':').append(String.join(",", trimmed)).append('\n');
        }

        String rawPath = call.exchange.getRequestURI().getRawPath();
        if (rawPath == null || rawPath.isEmpty()) rawPath = "/";
        String canonicalUri = "s3".equals(call.service) ? rawPath : uriEncode(rawPath, false);
        String canonicalRequest = call.method + "\n" + canonicalUri + "\n" + canonicalQuery(call.queryParams) + "\n" + canonicalHeaders + "\n"
                + signedHeaders + "\n" + payloadHash;
        String scope = date + "/" + region + "/" + call.service + "/aws4_request";
        String stringToSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + scope + "\n" + hex(sha256(canonicalRequest.getBytes(StandardCharsets.UTF_8)));
        byte[] key = hmac("HmacSHA256", ("AWS4" + credential.secretKey()).getBytes(StandardCharsets.UTF_8), date);
        key = hmac("HmacSHA256", key, region);
        key = hmac("HmacSHA256", key, call.service);
        key = hmac("HmacSHA256", key, "aws4_request");
        String expected = hex(hmac("HmacSHA256", key, stringToSign));
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), matcher.group(6).getBytes(StandardCharsets.UTF_8))) {
            throw new AwsError(403, "SignatureDoesNotMatch",
                    "The request signature we calculated does not match the signature you provided. Check your AWS Secret Access Key and signing method.");
        }
        call.credential = credential;
    }

    private Credential credentialFor(String accessKey, String sessionToken) {
        Credential credential = accessKey == null ? null : credentials.get(accessKey);
        if (credential == null) {
            throw new AwsError(403, "InvalidClientTokenId", "The security token included in the request is invalid.");
        }
        if (credential.sessionToken() != null) {
            if (!credential.sessionToken().equals(sessionToken)) {
                throw new AwsError(403, "InvalidClientTokenId", "The security token included in the request is invalid.");
            }
            if (credential.expiration().isBefore(Instant.now())) {
                throw new AwsError(403, "ExpiredToken", "The security token included in the request is expired");
            }
        }
        return credential;
    }

    static Map<String, String> parseForm(String form) {
        Map<String, String> result = new LinkedHashMap<>();
        if (form == null || form.isEmpty()) return result;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            result.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    private static String canonicalQuery(Map<String, String> params) {
        Map<String, String> encoded = new TreeMap<>();
        params.forEach((name, value) -> encoded.put(uriEncode(name, true), uriEncode(value, true)));
        StringBuilder result = new StringBuilder();
        encoded.forEach((name, value) -> result.append(result.length() == 0 ? "" : "&").append(name).append('=').append(value));
        return result.toString();
    }

    static String uriEncode(String value, boolean encodeSlash) {
        StringBuilder result = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if (Character.isLetterOrDigit(c) && c < 128 || c == '-' || c == '_' || c == '.' || c == '~' || c == '/' && !encodeSlash) {
                result.append(c);
            } else {
                result.append(String.format("%%%02X", b & 0xff));
            }
        }
        return result.toString();
    }

    private static byte[] hmac(String algorithm, byte[] key, String data) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] sha256(byte[] data) {
        return digest("SHA-256", data);
    }

    static String hex(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (byte b : bytes) result.append(String.format("%02x", b & 0xff));
        return result.toString();
    }

    static String xml(String text) {
        if (text == null) return "";
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * The XML reply of the query APIs: ACTIONResponse with an optional ACTIONResult and the
     * request id.
     */
    static Reply queryReply(String action, String namespace, String result) {
        return Reply.xml("<" + action + "Response xmlns=\"" + namespace + "\">"
                + (result == null ? "" : "<" + action + "Result>" + result + "</" + action + "Result>")
                + "<ResponseMetadata><RequestId>" + UUID.randomUUID() + "</RequestId></ResponseMetadata></" + action + "Response>");
    }

    private static String randomKey(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
        StringBuilder result = new StringBuilder();
        for (int n = 0; n < length; n++) result.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return result.toString();
    }

    private static String randomSecret() {
        byte[] bytes = new byte[30];
        random.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 && args[0].matches("\\d+") ? Integer.parseInt(args[0]) : 4566;
        AwsStandIn standIn = new AwsStandIn(port);
        for (String arg : args) {
            if (arg.startsWith("queue:")) System.out.println("Queue " + standIn.createQueue(arg.substring(6), 30));
            if (arg.startsWith("stream:")) standIn.createDeliveryStream(arg.substring(7));
            if (arg.startsWith("bucket:")) standIn.createBucket(arg.substring(7));
        }
        System.out.println("AWS stand-in at " + standIn.getEndpoint() + " for account " + standIn.getAccountId());
        System.out.println("  -Dcom.nortetix.aws.endpoint=" + standIn.getEndpoint() + " -Daws.endpointUrlSts=" + standIn.getEndpoint());
        System.out.println("  -Daws.endpointUrlDynamoDb=" + standIn.getEndpoint() + " -Daws.endpointUrlDynamoDbStreams=" + standIn.getEndpoint());
        System.out.println("  access key " + standIn.getAccessKey() + "  secret key " + standIn.getSecretKey());
        Thread.currentThread().join();
    }
}
