package com.zentelio.orangewhitelist4.whitelist;

import com.zentelio.orangewhitelist4.util.AtomicFiles;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * OrangeWhitelist's own ban list, stored in {@code Bans.yml} and keyed by UUID.
 * Entries are added when a join is turned away under {@code Mode: BAN} and
 * lifted by name ({@link #lift}). Deleting an entry in the file and reloading
 * also removes it.
 */
public final class Bans {

    /** One ban: who was turned away, and when. */
    public static final class Entry {
        public final UUID uuid;
        public final String name;
        public final String date;
        Entry(UUID uuid, String name, String date) {
            this.uuid = uuid;
            this.name = name;
            this.date = date;
        }
    }

    private static final String HEADER = """
            # OrangeWhitelist: players banned by Mode: BAN (not on the whitelist when they tried to join).
            # /owl add <name> lifts a ban; you can also delete an entry here and run /owl reload.
            """;

    private final Path file;

    /** uuid -> entry. Insertion-ordered (LinkedHashMap) so the file reads oldest-first. */
    private final Map<UUID, Entry> entries = new LinkedHashMap<>();
    /** False when a load failed: later changes refuse to write rather than clobber the file. */
    private boolean readable = true;

    public Bans(Path file) {
        this.file = file;
    }

    /**
     * Reload from {@code Bans.yml}, replacing the in-memory list. All-or-nothing,
     * like {@link Whitelist#load()}: on failure the previous list stays active and
     * changes refuse to write until the file is fixed.
     */
    public synchronized void load() throws IOException, InvalidConfigurationException {
        Map<UUID, Entry> loaded = new LinkedHashMap<>();
        // A missing file loads as an empty list without creating the file; the first add creates
        // it.
        if (Files.exists(file)) {
            try {
                YamlConfiguration yaml = new YamlConfiguration();
                yaml.loadFromString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                ConfigurationSection bans = yaml.getConfigurationSection("Bans");
                if (bans != null) {
                    for (String key : bans.getKeys(false)) {
                        UUID uuid;
                        try {
                            uuid = UUID.fromString(key);
                        } catch (IllegalArgumentException notUuid) {
                            // Keys that are not UUIDs are silently skipped rather than failing the
                            // load, and they vanish on the next save.
                            continue;
                        }
                        loaded.put(uuid, new Entry(uuid,
                                bans.getString(key + ".Name", ""),
                                bans.getString(key + ".Date", "")));
                    }
                }
            } catch (IOException | InvalidConfigurationException e) {
                readable = false;
                throw e;
            }
        }
        // The map is replaced only after a full parse succeeds, so a failed load keeps the old
        // bans active.
        entries.clear();
        entries.putAll(loaded);
        readable = true;
    }

    /** True if a join by this identity should be denied. */
    public synchronized boolean banned(UUID uuid) {
        return uuid != null && entries.containsKey(uuid);
    }

    /**
     * Record a ban.
     *
     * @return false if this UUID was already banned
     */
    public synchronized boolean add(UUID uuid, String name) throws IOException {
        // A duplicate returns false even when the file is unreadable, because this check comes
        // before checkReadable.
        if (entries.containsKey(uuid)) {
            return false;
        }
        checkReadable();
        // The date uses the server's default time zone.
        entries.put(uuid, new Entry(uuid, name, new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date())));
        try {
            save();
            return true;
        } catch (IOException e) {
            entries.remove(uuid); // keep memory and disk in agreement
            throw e;
        }
    }

    /**
     * Lift every ban recorded under this name, matched case-insensitively.
     *
     * @return how many bans were lifted (0 when none matched)
     */
    public synchronized int lift(String name) throws IOException {
        // Several UUIDs can share one name, for example after name changes, so all matching
        // entries are lifted.
        List<Entry> removed = new ArrayList<>();
        for (Iterator<Entry> it = entries.values().iterator(); it.hasNext(); ) {
            Entry entry = it.next();
            if (entry.name.equalsIgnoreCase(name)) {
                removed.add(entry);
                it.remove();
            }
        }
        if (removed.isEmpty()) {
            return 0;
        }
        try {
            // Entries are already removed from memory at this point, so an unreadable file must
            // restore them too; that is why this check sits inside the try.
            checkReadable();
            save();
        } catch (IOException e) {
            for (Entry entry : removed) {
                entries.put(entry.uuid, entry); // keep memory and disk in agreement
            }
            throw e;
        }
        return removed.size();
    }

    public synchronized int size() {
        return entries.size();
    }

    private void checkReadable() throws IOException {
        if (!readable) {
            throw new IOException("Bans.yml has an error: fix it and run /owl reload before changing the bans");
        }
    }

    /** Rewrite the file from the in-memory list. */
    private void save() throws IOException {
        StringBuilder out = new StringBuilder(HEADER);
        if (entries.isEmpty()) {
            out.append("Bans: {}\n");
        } else {
            out.append("Bans:\n");
            for (Entry entry : entries.values()) {
                out.append("  \"").append(entry.uuid).append("\":\n");
                // Names that failed Whitelist.valid can still be banned here, so a backslash or quote
                // in them is escaped to keep the double-quoted value valid YAML.
                out.append("    Name: \"").append(entry.name.replace("\\", "\\\\").replace("\"", "\\\""))
                        .append("\"\n");
                out.append("    Date: \"").append(entry.date).append("\"\n");
            }
        }
        AtomicFiles.write(file, out.toString());
    }
}
