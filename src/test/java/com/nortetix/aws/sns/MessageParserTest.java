/*
 * Tests MessageParser.parseJson on SNS notification JSON built from a field map. The parser must
 * refuse signing-certificate URLs that are not https on an amazonaws.com host. It must accept a
 * notification whose signature matches its fields and refuse one altered after signing. No
 * certificate is fetched: the second test puts a generated public key into the parser's static key
 * cache under the certificate URL.
 */
package com.nortetix.aws.sns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nortetix.aws.exception.AWSRuntimeException;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MessageParserTest {
    private static final String CERT_URL = "https://sns.us-east-1.amazonaws.com/SimpleNotificationService-test.pem";

    /**
     * Builds a Notification without Subject, keeping insertion order; Signature is added
     * separately after signing.
     */
    private static Map<String, String> notification(String message) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("Type", "Notification");
        fields.put("MessageId", "22b80b92-fdea-4c2c-8f9d-bdfb0c7bf324");
        fields.put("TopicArn", "arn:aws:sns:us-east-1:123456789012:orders");
        fields.put("Message", message);
        fields.put("Timestamp", "2024-05-01T12:00:00.000Z");
        fields.put("SignatureVersion", "1");
        fields.put("SigningCertURL", CERT_URL);
        return fields;
    }

    @Test
    void certificatesAreTakenOnlyFromHttpsAmazonawsHosts() {
        // Each URL fails in a different way: plain http, an amazonaws.com name followed by another
        // domain, and a host ending in amazonaws.com without a dot before it.
        for (String url : new String[]{"http://sns.us-east-1.amazonaws.com/cert.pem", "https://sns.us-east-1.amazonaws.com.example.org/cert.pem",
                "https://evilamazonaws.com/cert.pem"}) {
            Map<String, String> fields = notification("hi");
            fields.put("SigningCertURL", url);
            AWSRuntimeException refused = assertThrows(AWSRuntimeException.class, () -> MessageParser.parseJson(new ObjectMapper().writeValueAsString(fields)));
            // The message prefix shows that the URL was refused, rather than some other failure
            // such as the absent Signature.
            assertTrue(refused.getMessage().startsWith("Untrusted certificate download URL"), refused.getMessage());
        }
    }

    /**
     * The certificate cannot be downloaded here, so its key is put in the parser's cache, as a
     * download from a trusted URL would.
     */
    @Test
    void aNotificationWithoutSubjectVerifiesAndATamperedOneDoesNot() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // This depends on a static field named awsPublicKey that is a Map from URL to PublicKey;
        // renaming or retyping it breaks the test.
        Field cache = MessageParser.class.getDeclaredField("awsPublicKey");
        cache.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<URL, PublicKey> publicKeys = (Map<URL, PublicKey>) cache.get(null);
        publicKeys.put(new URL(CERT_URL), keys.getPublic());

        Map<String, String> fields = notification("order 17 paid");
        // The signed text is each name, a newline, its value and a newline, for Message,
        // MessageId, Timestamp, TopicArn and Type in that order; Subject is absent, and
        // SigningCertURL and SignatureVersion are not included.
        String signed = "Message\norder 17 paid\nMessageId\n" + fields.get("MessageId") + "\nTimestamp\n" + fields.get("Timestamp")
                + "\nTopicArn\n" + fields.get("TopicArn") + "\nType\nNotification\n";
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(signed.getBytes(StandardCharsets.UTF_8));
        fields.put("Signature", Base64.getEncoder().encodeToString(signature.sign()));

        assertEquals("order 17 paid", MessageParser.parseJson(new ObjectMapper().writeValueAsString(fields)).get("Message"));

        // Changing Message after signing changes the text to verify, so the same key no longer
        // matches the signature.
        fields.put("Message", "order 17 refunded");
        assertThrows(AWSRuntimeException.class, () -> MessageParser.parseJson(new ObjectMapper().writeValueAsString(fields)));
    }
}
