/*
 * Exposes a JSON object's top-level fields as a map of field name to text, storing each value's
 * asText form while keeping the original node for getNode. The typed getters parse that stored
 * text on each call. A missing or empty value gives null in every getter except getInteger, and
 * unparseable dates or times raise IllegalStateException naming the field and the raw text.
 */
package com.nortetix.fmapi;

import com.fasterxml.jackson.databind.JsonNode;
import com.nortetix.shared.StringUtils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FieldData extends HashMap<String, String> {

    private final JsonNode node;

    FieldData(JsonNode node){
        this.node = node;
        Iterator<Map.Entry<String, JsonNode>> iterator = node.fields();
        while(iterator.hasNext()){
            Map.Entry<String, JsonNode> field = iterator.next();
            put(field.getKey(), field.getValue().asText());
        }
    }

    /**
     * There is no empty check here: a missing or empty value reaches Integer.valueOf and throws
     * NumberFormatException.
     */
    public Integer getInteger(String key){
        return Integer.valueOf(get(key));
    }

    public Number getNumber(String key){
        String rawValue = get(key);
        if(StringUtils.isEmpty(rawValue)){
            return null;
        }
        // A dot selects the decimal path, so "3.25" becomes a Double; BigDecimal is tried only if
        // Double rejects the text.
        if(rawValue.contains(".")){
            //This is a double, or perhaps a BigDecimal
            try{
                return Double.valueOf(rawValue);
            } catch(NumberFormatException e){
                return new BigDecimal(rawValue);
            }
        } else{
            try{
                // Whole numbers become Integer, e.g. "42"; "3000000000" overflows int, so it falls
                // back to BigInteger.
                return Integer.valueOf(rawValue);
            } catch (NumberFormatException e){
                return new BigInteger(rawValue);
            }
        }
    }

    public Timestamp getTimestamp(String key) {
        String rawValue = get(key);
        if(StringUtils.isEmpty(rawValue)){
            return null;
        }
        try {
            // A new SimpleDateFormat is built per call because that class keeps mutable parse
            // state; it parses in the default time zone and in lenient mode.
            return new Timestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(rawValue).getTime());
        } catch (ParseException e) {
            throw new IllegalStateException("Cannot parse '" + rawValue + "' as a timestamp for field name '" + key + "'", e);
        }
    }

    public Date getDate(String key) {
        String rawValue = get(key);
        if(StringUtils.isEmpty(rawValue)){
            return null;
        }
        try {
            return new Date(new SimpleDateFormat("yyyy-MM-dd").parse(rawValue).getTime());
        } catch (ParseException e) {
            throw new IllegalStateException("Cannot parse '" + rawValue + "' as a date for field name '" + key + "'", e);
        }
    }

    public Time getTime(String key) {
        String rawValue = get(key);
        if(StringUtils.isEmpty(rawValue)){
            return null;
        }
        try {
            return new Time(new SimpleDateFormat("HH:mm:ss").parse(rawValue).getTime());
        } catch (ParseException e) {
            throw new IllegalStateException("Cannot parse '" + rawValue + "' as a time for field name '" + key + "'", e);
        }
    }

    public JsonNode getNode(){
        return node;
    }
}
