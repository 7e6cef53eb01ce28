package com.zentelio.orangewhitelist4.discord;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.ToNumberPolicy;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * JSON as plain Java values: objects are ordered maps, arrays lists, whole numbers longs. Gson,
 * which every Minecraft server ships, does the reading and writing.
 */
final class Json {

    private static final Gson GSON = new GsonBuilder()
            .serializeNulls()
            .disableHtmlEscaping()
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .create();

    private Json() {
    }

    /** @throws IllegalArgumentException when the text is not JSON */
    static Object parse(String text) {
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("empty text");
        }
        try {
            return GSON.fromJson(text, Object.class);
        } catch (JsonParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** Null values are written too. */
    static String write(Object value) {
        return GSON.toJson(value);
    }

    /** An ordered, changeable object from keys and values taking turns. */
    static Map<String, Object> object(Object... keysAndValues) {
        Map<String, Object> object = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            object.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
        }
        return object;
    }

    /** The object, or an empty one for anything else. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> asObject(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : Collections.emptyMap();
    }

    /** The array, or an empty one for anything else. */
    @SuppressWarnings("unchecked")
    static List<Object> asArray(Object value) {
        return value instanceof List ? (List<Object>) value : Collections.emptyList();
    }

    /** The string, or null for anything else. */
    static String asString(Object value) {
        return value instanceof String ? (String) value : null;
    }

    static long asLong(Object value, long fallback) {
        return value instanceof Number ? ((Number) value).longValue() : fallback;
    }

    /** True only for a JSON true. */
    static boolean asBoolean(Object value) {
        return Boolean.TRUE.equals(value);
    }
}
