/*
 * Builds a JSON object of field-name/value pairs in the form the Data API expects: empty, parsed
 * from a string, or wrapped around the "response.data" node of a Data API reply. Each typed put
 * writes one field and returns the same instance, so calls can be chained, and a null value of any
 * type is written as the empty string. Dates, times and timestamps become text through per-thread
 * formatters, while numbers and booleans stay JSON numbers and booleans. Package code reads the
 * result through getJson, which returns the live node, so later puts still change it.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;

import org.jetbrains.annotations.Nullable;

public class RecordData {
    /**
     * SimpleDateFormat keeps parse state and is not thread-safe, so each thread gets its own
     * instance; the patterns are month/day/year, 24-hour time, and both joined by a space.
     */
    private static final ThreadLocal<DateFormat> dateFormatHolder = ThreadLocal.withInitial(() -> new SimpleDateFormat("MM/dd/yyyy"));
    private static final ThreadLocal<DateFormat> timeFormatHolder = ThreadLocal.withInitial(() -> new SimpleDateFormat("HH:mm:ss"));
    private static final ThreadLocal<DateFormat> timestampFormatHolder = ThreadLocal.withInitial(() -> new SimpleDateFormat("MM/dd/yyyy HH:mm:ss"));

    private final ObjectNode json;

    /**
     * Expects "response" and then "data" to exist; if either is missing, get returns null and the
     * chained call throws NullPointerException, and a data node that is not an object fails the
     * cast. The node is wrapped as it is, so puts change the reply tree passed in.
     */
    public static RecordData fromDataAPI(JsonNode json) {
        return new RecordData((ObjectNode) json.get("response").get("data"));
    }

    public RecordData() {
        json = DataAPIUtils.objectMapper.createObjectNode();
    }

    /**
     * USE WITH CAUTION! The caller must ensure that the String is in Data API compatible JSON
     */
    public RecordData(String jsonString) throws IOException {
        var mapper = new ObjectMapper();
        // Any JSON whose top level is not an object, such as an array, fails the cast with
        // ClassCastException.
        this.json = (ObjectNode) mapper.readTree(jsonString).deepCopy();
    }

    private RecordData(ObjectNode json) {
        this.json = json;
    }

    public RecordData put(String fieldName, @Nullable String value) {
        json.put(fieldName, Optional.ofNullable(value).orElse(""));
        return this;
    }

    public RecordData put(String fieldName, @Nullable Date value) {
        // java.sql.Date and java.sql.Time extend java.util.Date, and the overload is chosen by
        // static type, so a java.sql.Date held in a Date variable is written here as a full
        // timestamp.
        json.put(fieldName,
                value == null ? "" : timestampFormatHolder.get().format(value));
        return this;
    }

    public RecordData put(String fieldName, @Nullable java.sql.Date value) {
        json.put(fieldName,
                value == null ? "" : dateFormatHolder.get().format(value));
        return this;
    }

    public RecordData put(String fieldName, @Nullable Time value) {
        json.put(fieldName,
                value == null ? "" : timeFormatHolder.get().format(value));
        return this;
    }

    public RecordData put(String fieldName, @Nullable Number value) {
        if (value == null) {
            json.put(fieldName, "");
        } else {
            // Each boxed type goes to the matching ObjectNode.put overload so the JSON keeps its
            // exact numeric form; Byte is widened to short to use the short overload.
            if (value instanceof Integer) {
                json.put(fieldName, (Integer) value);
            } else if (value instanceof Double) {
                json.put(fieldName, (Double) value);
            } else if (value instanceof BigDecimal) {
                json.put(fieldName, (BigDecimal) value);
            } else if (value instanceof Short) {
                json.put(fieldName, (Short) value);
            } else if (value instanceof Byte) {
                json.put(fieldName, ((Byte) value).shortValue());
            } else if (value instanceof Float) {
                json.put(fieldName, (Float) value);
            } else if (value instanceof Long) {
                json.put(fieldName, (Long) value);
            } else if (value instanceof BigInteger) {
                json.put(fieldName, (BigInteger) value);
            } else {
                // Other Number types, such as AtomicLong, fall back to doubleValue, which loses
                // precision for integers above 2^53.
                json.put(fieldName, value.doubleValue());
            }
        }
        return this;
    }

    public RecordData put(String fieldName, @Nullable Boolean value) {
        if (value == null) {
            // A null Boolean becomes "" rather than JSON null or false, matching the other
            // overloads.
            json.put(fieldName, "");
        } else {
            json.put(fieldName, value);
        }
        return this;
    }

    ObjectNode getJson() {
        return json;
    }
}
