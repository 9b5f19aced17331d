/*
 * Parses an SNS message delivered as JSON and rejects it unless its signature verifies. parseJson
 * reads the fields into a map, and validateSignature fetches the signing certificate, rebuilds the
 * signed text from the fields and checks the signature with the certificate's public key. Public
 * keys are kept in a static map keyed by certificate URL, so each certificate is downloaded only
 * once per process.
 */
package com.nortetix.aws.sns;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nortetix.aws.exception.AWSRuntimeException;
import com.nortetix.io.IOUtils;
import com.nortetix.shared.StringUtils;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.security.cert.X509Certificate;

public class MessageParser {
    /**
     * Shared by all calls; an entry is added only after the URL passed the https and amazonaws.com
     * host check and the certificate parsed.
     */
    private static final Map<URL, PublicKey> awsPublicKey = new HashMap<URL, PublicKey>(1);
    private static final ObjectMapper objectMapper = new ObjectMapper();

    public static Map<String, String> parseJson(String json) throws Exception {
        // Values are read as strings; the map is returned only if validateSignature does not
        // throw.
        Map<String, String> result = objectMapper.readValue(json, Map.class);

        validateSignature(result);

        return result;
    }

    private static void validateSignature(Map<String, String> result) throws Exception {
        URL signingCertURL = IOUtils.toUrl(result.get("SigningCertURL"));
        PublicKey publicKey = awsPublicKey.get(signingCertURL);
        if (publicKey == null) {
            //verify that this is an amazonaws HTTPS domain
            if (!"https".equals(signingCertURL.getProtocol()) || !signingCertURL.getHost().endsWith(".amazonaws.com"))
                throw new AWSRuntimeException("Untrusted certificate download URL: "
                        + signingCertURL + ". Message contents: " + result);


            InputStream certStream = signingCertURL.openStream();
            try {
                X509Certificate certificate = X509Certificate.getInstance(certStream);
                publicKey = certificate.getPublicKey();
                awsPublicKey.put(signingCertURL, publicKey);
            } finally {
                // Closes the certificate stream even when parsing fails, in which case nothing is
                // cached.
                certStream.close();
            }
        }

        String[] keys;
        String msgType = result.get("Type");
        // Each type signs a fixed set of fields in this alphabetical order, and any other type
        // cannot be checked, so it is refused.
        if ("SubscriptionConfirmation".equals(msgType))
            keys = new String[]{"Message", "MessageId", "SubscribeURL", "Timestamp", "Token", "TopicArn", "Type"};
        else if ("Notification".equals(msgType))
            keys = new String[]{"Message", "MessageId", "Subject", "Timestamp", "TopicArn", "Type"};
        else
            throw new IllegalArgumentException("Unknown message type: " + msgType + "; cannot validate. Message content: " + result);

        if (!"1".equals(result.get("SignatureVersion")))
            throw new AWSRuntimeException("The SNS message is invalid; it does not have SignatureVersion '1'. Message content: " + result);

        String signatureString = result.get("Signature");
        if (StringUtils.isEmpty(signatureString))
            throw new AWSRuntimeException("The SNS message is invalid; it does not have a signature. Message content: " + result);

        // Base64 decoding throws IllegalArgumentException if the signature is not valid Base64.
        byte[] signatureBytes = Base64.getDecoder().decode(signatureString);

        StringBuilder sb = new StringBuilder();
        for (String key : keys) {
            String value = result.get(key);
            // Absent fields are skipped, such as Subject on a notification without one; a present
            // field adds key, newline, value, newline, so Type Notification adds Type, a newline,
            // Notification and a newline.
            if (value != null)
                sb.append(key).append('\n').append(value).append('\n');
        }

        // SHA1withRSA is the algorithm paired with the SignatureVersion 1 required above.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initVerify(publicKey);
        signature.update(sb.toString().getBytes(StandardCharsets.UTF_8));

        if (!signature.verify(signatureBytes)) {
            throw new AWSRuntimeException("The signature provided with this message did not match the contents of the message. " +
                    "The message has been tampered with or damaged. Message contents: " + result);
        }
    }

}
