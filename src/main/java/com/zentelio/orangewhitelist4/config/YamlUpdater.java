package com.zentelio.orangewhitelist4.config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Rewrites the template with the user's values: the template's comments, order and keys are
 * kept, and each leaf the user has carries the user's value. Keys the template lacks are dropped.
 */
final class YamlUpdater {

    /** {@code key: value} at some indentation; the value may be empty. */
    private static final Pattern KEY = Pattern.compile("^( *)([^#\\s:][^:]*?):(?: +(.*))?$");

    private YamlUpdater() {
    }

    /**
     * A leaf whose value equals the template's keeps the template's own text, so merging the
     * output again gives the same text.
     *
     * @param forced paths whose template value always wins
     */
    static String merge(String template, YamlConfiguration user, Set<String> forced)
            throws InvalidConfigurationException {
        YamlConfiguration defaults = new YamlConfiguration();
        defaults.loadFromString(template);
        StringBuilder out = new StringBuilder();
        List<String> sections = new ArrayList<>();
        List<Integer> indents = new ArrayList<>();
        // While set, the template's own lines of a replaced value (a block list) are skipped.
        int skipDeeperThan = -1;
        for (String line : template.split("\n", -1)) {
            String trimmed = line.trim();
            int indent = line.length() - line.stripLeading().length();
            if (skipDeeperThan >= 0) {
                if (!trimmed.isEmpty() && !trimmed.startsWith("#")
                        && (indent > skipDeeperThan || trimmed.startsWith("- "))) {
                    continue;
                }
                skipDeeperThan = -1;
            }
            Matcher key = KEY.matcher(line);
            if (trimmed.startsWith("#") || trimmed.startsWith("- ") || !key.matches()) {
                out.append(line).append('\n');
                continue;
            }
            while (!indents.isEmpty() && indents.get(indents.size() - 1) >= indent) {
                indents.remove(indents.size() - 1);
                sections.remove(sections.size() - 1);
            }
            String path = String.join(".", sections);
            path = (path.isEmpty() ? "" : path + ".") + key.group(2);
            if (defaults.isConfigurationSection(path)) {
                sections.add(key.group(2));
                indents.add(indent);
                out.append(line).append('\n');
                continue;
            }
            Object value = user.get(path);
            if (value == null || forced.contains(path) || user.isConfigurationSection(path)
                    || Objects.equals(value, defaults.get(path))) {
                out.append(line).append('\n');
                continue;
            }
            out.append(key.group(1)).append(key.group(2)).append(':');
            if (value instanceof List && !((List<?>) value).isEmpty()) {
                for (Object item : (List<?>) value) {
                    out.append('\n').append(key.group(1)).append("  - ").append(scalar(item));
                }
            } else {
                out.append(' ').append(value instanceof List ? "[]" : scalar(value));
            }
            out.append('\n');
            skipDeeperThan = indent;
        }
        // split keeps a last empty piece for the final newline, which the loop turned into one more.
        return out.substring(0, out.length() - 1);
    }

    /** Numbers and booleans as they are, everything else as a double-quoted string. */
    private static String scalar(Object value) {
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof Map) {
            value = value.toString();
        }
        return "\"" + String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\t", "\\t") + "\"";
    }
}
