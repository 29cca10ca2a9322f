package org.cydelin.devicelog.common;

import com.google.gson.Gson;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.cydelin.devicelog.Global;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helps to format, parse, serialize & deserialize JSON objects
 */
public class JsonFormatter {
    private static final Gson gson = new Gson();

    /**
     * Deserialize string value
     * @param value serialized object
     * @param c class of the object
     * @return deserialized object
     */
    public static <T> T deserialize(String value, Class<T> c) {
        // Null or empty input gives null instead of a Gson error.
        if (value == null || value.length() == 0) return null;
        return gson.fromJson(value, c);
    }

    /**
     * Serialize value to string
     * @return JSON string
     */
    public static String serialize(Object value) {
        if (value == null) return null;
        return gson.toJson(value);
    }

    /**
     * Beautifies JSON string
     * @param json JSON string or simple string
     * @return formatted JSON string if it is valid or unformatted string otherwise
     */
    public static String format(String json) {
        // Only strings starting with "{" are tried, so arrays and text with leading whitespace
        // come back unchanged.
        if (json == null || json.length() == 0 || !json.startsWith("{")) return json;
        String r;
        try {
            JSONObject jo = new JSONObject(json);
            // Nested levels are indented by two spaces.
            r = jo.toString(2);
        } catch (JSONException e) {
            // Not a JSON object, returning original
            r = json;
        }
        return r;
    }

    /**
     * Parses JSON object to sorted map of values
     */
    public static SortedMap<String, Object> parse(String json) {
        // Keys come out in sorted order. A parse failure is reported through Global.handle and an
        // empty map is returned.
        SortedMap<String, Object> r = new TreeMap<String, Object>();
        JSONObject o;
        try {
            o = new JSONObject(json);
            Iterator i = o.keys();
            while (i.hasNext()) {
                String key = (String)i.next();
                Object value = o.get(key);
                r.put(key, value);
            }
        } catch (JSONException e) {
            Global.handle(e);
        }
        return r;
    }

    /**
     * Serializes dictionary to JSON string
     */
    public static String toString(Map<String, ?> values) {
        return new JSONObject(values).toString();
    }

    /**
     * Serializes dictionary to indented JSON string
     */
    public static String toString(Map<String, ?> values, int indentSpaces) {
        Map<String, Object> newValues = new LinkedHashMap<String, Object>(values.size());
        for(Map.Entry<String, ?> entry: values.entrySet()) {
            JSONObject o = null;
            if (entry.getValue() instanceof String) {
                String s = (String)entry.getValue();
                // String values holding a JSON object are nested as objects, so they get indented
                // too instead of appearing as escaped strings.
                if (s.startsWith("{")) {
                    try {
                        o = new JSONObject(s);
                    } catch (JSONException e) {
                        // leaving o == null, value will be used as is
                    }
                }
            }
            if (o != null) {
                // value is valid JSON, put as object
                newValues.put(entry.getKey(), o);
            } else {
                newValues.put(entry.getKey(), entry.getValue());
            }
        }
        String r;
        try {
            r = new JSONObject(newValues).toString(indentSpaces);
        } catch (JSONException e) {
            // Failure is reported and null is returned, so callers must handle a null result.
            Global.handle(e);
            r = null;
        }
        return r;
    }
}
