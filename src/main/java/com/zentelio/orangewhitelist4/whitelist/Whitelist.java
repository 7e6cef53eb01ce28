package com.zentelio.orangewhitelist4.whitelist;

import com.zentelio.orangewhitelist4.util.AtomicFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Whitelist.yml: the {@code Players} list and nothing else. State is a
 * {@code LinkedHashMap<lowercase, original-case>} — O(1) lookups for the
 * join-time gate, insertion order preserved for display and the file.
 */
public final class Whitelist {

    private static final String HEADER = """
            # OrangeWhitelist: players allowed to join while the whitelist is on (names, not case-sensitive).
            # Change it with /owl add and /owl remove, or edit it and run /owl reload.
            """;

    private final Path file;

    /** lowercase -> original case. Insertion-ordered. */
    private final Map<String, String> names = new LinkedHashMap<>();
    /** False when a load failed: later changes refuse to write rather than clobber the file. */
    private boolean readable = true;

    public Whitelist(Path file) {
        this.file = file;
    }

    /**
     * (Re)load from Whitelist.yml, replacing the in-memory list. A missing file
     * is created empty; an existing one is only read.
     *
     * <p>All-or-nothing: on failure the previous list stays active and the next
     * change refuses to write until the file is fixed, so one stray edit can
     * never clobber an intact list.
     *
     * @return "Players:" entries that were not valid names and were skipped
     * @throws IOException a broken file must not silently empty the whitelist
     */
    public synchronized List<String> load() throws IOException, InvalidConfigurationException {
        Map<String, String> loaded = new LinkedHashMap<>();
        List<String> skipped = new ArrayList<>();
        // Unlike Bans, a missing whitelist file is written right away, so admins have a file to
        // edit.
        if (!Files.exists(file)) {
            names.clear();
            readable = true;
            // If this save throws, the in-memory list has already been cleared.
            save(); // seeds the empty list so it is editable
            return skipped;
        }
        try {
            YamlConfiguration yaml = new YamlConfiguration();
            yaml.loadFromString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            // Entries are turned into strings with String.valueOf, so numeric YAML entries still
            // become names.
            for (Object entry : yaml.getList("Players", new ArrayList<>())) {
                String name = String.valueOf(entry).trim();
                if (valid(name)) {
                    // putIfAbsent keeps the first spelling when a name repeats with different
                    // case.
                    loaded.putIfAbsent(key(name), name);
                } else {
                    skipped.add(name);
                }
            }
        } catch (IOException | InvalidConfigurationException e) {
            readable = false;
            throw e;
        }
        names.clear();
        names.putAll(loaded);
        readable = true;
        return skipped;
    }

    /**
     * Add every valid name not already here (case-insensitive), then save if
     * anything was added or the file is missing.
     *
     * @return how many names were newly added
     */
    public synchronized int importAll(Collection<String> incoming) throws IOException {
        // Checked before the loop, so nothing is added to memory when the file is unreadable.
        checkReadable();
        int added = 0;
        for (String raw : incoming) {
            String name = raw == null ? "" : raw.trim();
            if (valid(name) && names.putIfAbsent(key(name), name) == null) {
                added++;
            }
        }
        // Names added to memory are not removed if this save fails, unlike in add.
        if (added > 0 || !Files.exists(file)) {
            save();
        }
        return added;
    }

    public synchronized boolean contains(String name) {
        return name != null && names.containsKey(key(name));
    }

    /** @return false if the name was already on the list (compared case-insensitively) */
    public synchronized boolean add(String name) throws IOException {
        // Name validity is not checked here, so callers are expected to pass names that pass
        // valid.
        if (names.containsKey(key(name))) {
            return false;
        }
        checkReadable();
        // Stores the caller's casing; a later add in a different case returns false and keeps the
        // first spelling.
        names.put(key(name), name);
        try {
            save();
            return true;
        } catch (IOException e) {
            names.remove(key(name)); // keep memory and disk in agreement
            throw e;
        }
    }

    /** @return false if the name was not on the list */
    public synchronized boolean remove(String name) throws IOException {
        if (!names.containsKey(key(name))) {
            return false;
        }
        checkReadable();
        String removed = names.remove(key(name));
        try {
            save();
            return true;
        } catch (IOException e) {
            // The re-put appends at the end, so a failed save moves the name to the end of the
            // insertion order.
            names.put(key(name), removed); // keep memory and disk in agreement
            throw e;
        }
    }

    public synchronized List<String> names() {
        return new ArrayList<>(names.values());
    }

    public synchronized int size() {
        return names.size();
    }

    private void checkReadable() throws IOException {
        if (!readable) {
            throw new IOException("Whitelist.yml has an error: fix it and run /owl reload before changing the list");
        }
    }

    private void save() throws IOException {
        StringBuilder out = new StringBuilder(HEADER);
        if (names.isEmpty()) {
            out.append("Players: []\n");
        } else {
            out.append("Players:\n");
            for (String name : names.values()) {
                // Quoted so names are read back as strings, even numeric-looking
                // ones or ones starting with punctuation.
                out.append("  - \"").append(name).append("\"\n");
            }
        }
        AtomicFiles.write(file, out.toString());
    }

    // ---- Name rules --------------------------------------------------------

    /** Name rules: at most 16 chars, up to three leading punctuation marks, then letters, digits or underscores. */
    public static boolean valid(String name) {
        // For example ".Steve" and "~~~a_1" pass, while "!!!!x" (four punctuation marks) and a
        // 17-character name fail.
        return name != null
                && name.length() <= 16
                && name.matches("[.*!~#$%&+=?@^\\-]{0,3}[A-Za-z0-9_]+");
    }

    private static String key(String name) {
        // Locale.ROOT keeps lowercasing the same on every server; under a Turkish locale, "I"
        // would not map to "i".
        return name.toLowerCase(Locale.ROOT);
    }
}
