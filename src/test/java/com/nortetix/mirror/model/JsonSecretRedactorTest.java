/*
 * Checks JsonSecretRedactor, which rewrites JSON so that the values of secret fields become
 * "[REDACTED]" at any depth. forLog takes bytes and a length limit and returns text meant for a
 * log. redact takes text and throws IOException when it cannot read it. isSecretField decides by
 * field name. Both entry points write their output compactly, without the original whitespace.
 */
package com.nortetix.mirror.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class JsonSecretRedactorTest {

    @Test
    void redactsSecretsAtAnyDepthAndKeepsTheRest() throws Exception {
        String body = "{\"config\": {\"name\": \"Orders\", \"hubDatabaseProperties\": {\"username\": \"ada\", \"password\": \"s3cret\", \"ssl\": true},"
                      + " \"spokesDatabaseProperties\": [{\"awsSecretKey\": {\"k\": \"AKIA-x\"}, \"fmPasswordSet\": false, \"sslPassword\": null}],"
                      + " \"triggerUuids\": [\"u-1\", \"u-2\"]}, \"silent\": true}";
        // Integer.MAX_VALUE as the limit means nothing is cut, so the whole rewritten text can be
        // compared.
        String redacted = JsonSecretRedactor.forLog(body.getBytes(StandardCharsets.UTF_8), Integer.MAX_VALUE);

        for (String secret : new String[]{"s3cret", "AKIA-x", "u-1"}) {
            assertFalse(redacted.contains(secret), redacted);
        }
        // A secret's whole value is replaced, whether it is a string, an object or an array.
        // fmPasswordSet keeps false and sslPassword keeps null, while every other field comes out
        // unchanged in compact form.
        assertEquals("{\"config\":{\"name\":\"Orders\",\"hubDatabaseProperties\":{\"username\":\"ada\",\"password\":\"[REDACTED]\",\"ssl\":true},"
                     + "\"spokesDatabaseProperties\":[{\"awsSecretKey\":\"[REDACTED]\",\"fmPasswordSet\":false,\"sslPassword\":null}],"
                     + "\"triggerUuids\":\"[REDACTED]\"},\"silent\":true}", redacted);
        // Header names such as Authorization count as secret, while a plain field such as username
        // does not.
        assertTrue(JsonSecretRedactor.isSecretField("Authorization"));
        assertFalse(JsonSecretRedactor.isSecretField("username"));

        // Nothing secret: the text comes back as it was; text that is no JSON is never shown
        assertEquals("{ name: 1 }", JsonSecretRedactor.redact("{ name: 1 }"));
        // The 19 in the message is the byte length of the input: 8 for password, 1 for =, 6 for
        // the value, 1 for &, 1 for x, 1 for = and 1 for 1. None of the text is shown.
        assertEquals("<19 bytes, not parseable as JSON>", JsonSecretRedactor.forLog("password=s3cret&x=1".getBytes(StandardCharsets.UTF_8), 100));
        // With a limit of 5 only the first five characters, {"a":, are kept, and ... marks the
        // cut.
        assertEquals("{\"a\":...", JsonSecretRedactor.forLog("{\"a\": 1, \"password\": 2}".getBytes(StandardCharsets.UTF_8), 5));
        // Blank text is an error from redact, unlike the unquoted text at 227, which came back
        // unchanged.
        assertThrows(IOException.class, () -> JsonSecretRedactor.redact(" "));
    }
}
