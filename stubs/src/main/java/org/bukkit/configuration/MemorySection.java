// Stand-in for the Bukkit API: only the members that the plug-in calls, written from those calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section held in memory: keys in their order, nested sections as MemorySections. */
public class MemorySection implements ConfigurationSection {

    protected final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            keys.add(entry.getKey());
            if (deep && entry.getValue() instanceof MemorySection) {
                for (String child : ((MemorySection) entry.getValue()).getKeys(true)) {
                    keys.add(entry.getKey() + "." + child);
                }
            }
        }
        return keys;
    }

    @Override
    public boolean contains(String path) {
        return get(path) != null;
    }

    /**
     * Bukkit's MemorySection returns the section itself for an empty path and falls back to the
     * root's defaults when a path is missing. This stub has no defaults: an empty path is looked
     * up as an ordinary key, and a missing path gives null.
     */
    @Override
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        Object section = values.get(path.substring(0, dot));
        return section instanceof MemorySection ? ((MemorySection) section).get(path.substring(dot + 1)) : null;
    }

    /** Sets a value, creating the sections on its path; null removes it. */
    @Override
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (value == null) {
                values.remove(path);
            } else {
                values.put(path, value instanceof Map ? fromMap((Map<?, ?>) value) : value);
            }
            return;
        }
        String head = path.substring(0, dot);
        Object section = values.get(head);
        if (!(section instanceof MemorySection)) {
            if (value == null) {
                return;
            }
            section = new MemorySection();
            values.put(head, section);
        }
        ((MemorySection) section).set(path.substring(dot + 1), value);
    }

    /** Adds the entries of a parsed YAML map, keys turned into strings. */
    protected void putAll(Map<?, ?> map) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object value = entry.getValue();
            values.put(String.valueOf(entry.getKey()),
                    value instanceof Map ? fromMap((Map<?, ?>) value) : value);
        }
    }

    private static MemorySection fromMap(Map<?, ?> map) {
        MemorySection section = new MemorySection();
        section.putAll(map);
        return section;
    }

    @Override
    public String getString(String path) {
        return getString(path, null);
    }

    @Override
    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    @Override
    public int getInt(String path, int def) {
        Object value = get(path);
        return value instanceof Number ? ((Number) value).intValue() : def;
    }

    @Override
    public List<?> getList(String path, List<?> def) {
        Object value = get(path);
        return value instanceof List ? (List<?>) value : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        for (Object item : getList(path, new ArrayList<>())) {
            if (item != null && !(item instanceof Map) && !(item instanceof List)) {
                out.add(String.valueOf(item));
            }
        }
        return out;
    }

    @Override
    public boolean isList(String path) {
        return get(path) instanceof List;
    }

    @Override
    public boolean isConfigurationSection(String path) {
        return get(path) instanceof MemorySection;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        Object value = get(path);
        return value instanceof MemorySection ? (MemorySection) value : null;
    }
}
