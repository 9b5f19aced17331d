/*
 * Checks JSON bodies for properties whose names look secret and replaces their values with MARKER,
 * mainly so that bodies can be logged. redact parses the text into a Jackson tree and hands it to
 * redactTree, which walks objects and arrays recursively and asks isSecretField about each
 * property name. The text is serialized again only when something changed. forLog wraps redact for
 * raw UTF-8 bytes: it turns parse failures into a size-only placeholder and truncates long output.
 */
package com.nortetix.mirror.model;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Redacts secret-bearing properties from JSON payloads.
 */
public final class JsonSecretRedactor {
    /**
     * Put into the tree with put(), so a redacted number, object or array becomes this JSON
     * string.
     */
    public static final String MARKER = "[REDACTED]";

    // Lower-cased field names that are always treated as secrets.
    private static final Set<String> EXACT_NAMES = new HashSet<>(Arrays.asList(
            "password", "password_encrypted", "adminpassword", "adminpasswordfieldtext",
            "apipassword", "fmpassword", "downloadpassword", "encrypteddownloadpassword",
            "awsaccesskey", "awssecretkey", "licensekey", "googleidtoken",
            "fulldownloaduuids", "clonedownloaduuids", "fullinitialsyncuuids",
            "cloneinitialsyncuuids", "triggeruuids", "autoupdateuuids",
            "serverinitialsyncuuids"
    ));

    // Case-insensitive substring fragments.
    private static final String[] NAME_FRAGMENTS = {
            "password", "passwd", "secret", "credential", "apikey", "accesskey",
            "privatekey", "licensekey", "idtoken", "accesstoken", "refreshtoken",
            "sessiontoken", "securitytoken", "authtoken", "clienttoken", "passwordtoken",
            "bearer", "authorization", "cookie"
    };

    // Case-insensitive whole-name suffixes.
    private static final String[] NAME_SUFFIXES = {
            "uuids"
    };

    /**
     * Accepts unquoted property names, so input like {password: "x"} parses; if redacted, it is
     * written back with quoted names.
     */
    private static final ObjectMapper mapper =
            new ObjectMapper().enable(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES);

    private JsonSecretRedactor() {
    }

    /**
     * Lower-cases with Locale.ROOT so matching does not depend on the default locale, then tries
     * exact names, fragments and suffixes in turn. For example, "dbPasswordHint" matches the
     * fragment "password", and "deviceUUIDs" matches the suffix "uuids".
     */
    public static boolean isSecretField(@NotNull String fieldName) {
        String name = fieldName.toLowerCase(Locale.ROOT);
        if (EXACT_NAMES.contains(name)) {
            return true;
        }
        for (String fragment : NAME_FRAGMENTS) {
            if (name.contains(fragment)) {
                return true;
            }
        }
        for (String suffix : NAME_SUFFIXES) {
            if (name.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the JSON text with all secret-bearing properties replaced by
     * {@link #MARKER}. Null and boolean secret values are left as-is. Throws IOException if the
     * input is not parseable JSON or is empty.
     */
    public static @NotNull String redact(@NotNull String json) throws IOException {
        JsonNode root = mapper.readTree(json);
        // Empty or whitespace-only input has no content node, so it is reported as an IOException
        // like any other parse failure.
        if (root == null || root.isMissingNode()) {
            throw new IOException("Empty JSON input");
        }
        // Unchanged input is returned as the original string, keeping its formatting and any
        // unquoted names.
        if (redactTree(root)) {
            return mapper.writeValueAsString(root);
        }
        return json;
    }

    /** Safe-for-logs rendering of a JSON body, truncated to maxChars. */
    public static @NotNull String forLog(@NotNull byte[] body, int maxChars) {
        String text;
        try {
            text = redact(new String(body, StandardCharsets.UTF_8));
        } catch (IOException ex) {
            // Reports only the byte count, so the content of an unparseable body never reaches the
            // log.
            return "<" + body.length + " bytes, not parseable as JSON>";
        }
        if (text.length() > maxChars) {
            // Math.max keeps a negative maxChars from failing substring: with -1, the result is
            // just "...". With maxChars 10 and 25 characters of text, the result is the first 10
            // characters plus "...".
            return text.substring(0, Math.max(maxChars, 0)) + "...";
        }
        return text;
    }

    private static boolean redactTree(@NotNull JsonNode node) {
        boolean changed = false;
        if (node instanceof ObjectNode object) {
            // Copy the names first, since put() modifies the object while iterating
            List<String> names = new ArrayList<>();
            object.fieldNames().forEachRemaining(names::add);
            for (String name : names) {
                JsonNode value = object.get(name);
                if (isSecretField(name)) {
                    // Null and boolean secrets stay unchanged; any other secret value, including a
                    // whole object or array, is replaced without looking inside it.
                    if (!value.isNull() && !value.isBoolean()) {
                        object.put(name, MARKER);
                        changed = true;
                    }
                } else {
                    // Only values under non-secret names are searched further; scalars return
                    // false at once.
                    changed |= redactTree(value);
                }
            }
        } else if (node instanceof ArrayNode array) {
            // Array elements have no names, so each one is only searched for nested objects.
            for (JsonNode element : array) {
                changed |= redactTree(element);
            }
        }
        return changed;
    }
}
