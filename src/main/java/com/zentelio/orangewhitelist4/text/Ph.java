package com.zentelio.orangewhitelist4.text;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Placeholder values for one message: {@code Ph.of("player", name)} fills {@code {player}}.
 */
public final class Ph {

    /** No placeholders. */
    public static final Ph NONE = new Ph(new LinkedHashMap<>());

    private final Map<String, String> values;

    private Ph(Map<String, String> values) {
        this.values = values;
    }

    /** Keys and values taking turns: {@code of("count", 3, "players", "a, b, c")}. */
    public static Ph of(Object... keysAndValues) {
        Map<String, String> values = new LinkedHashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            values.put(String.valueOf(keysAndValues[i]), String.valueOf(keysAndValues[i + 1]));
        }
        return new Ph(values);
    }

    /** The text with every known {key} replaced; unknown ones stay as they are. */
    public String apply(String text) {
        String out = text;
        for (Map.Entry<String, String> value : values.entrySet()) {
            out = out.replace("{" + value.getKey() + "}", value.getValue());
        }
        return out;
    }
}
