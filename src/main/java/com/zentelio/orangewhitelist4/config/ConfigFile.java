/*
 * Keeps Settings.yml in step with the template bundled in the jar. On first run, load writes the
 * template as is. Otherwise it parses the user's file and converts it in memory: a list-style
 * whitelist goes to a callback, renamed keys are copied, %name% placeholders become {name}, and
 * untouched former defaults are dropped. Only when something converted, a version stamp differs or
 * a template leaf is missing does it merge through YamlUpdater, copy the old file aside and
 * rewrite atomically. set changes one value through the same merge.
 */
package com.zentelio.orangewhitelist4.config;

import com.zentelio.orangewhitelist4.util.AtomicFiles;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Owns Settings.yml: the first write, the upgrade, and the legacy migration.
 */
public final class ConfigFile {

    public static final String NAME = "Settings.yml";
    public static final String CONFIG_VERSION = "4.0";

    /** Keys whose exact value is managed by the template rather than the server owner. */
    private static final Set<String> FORCED = new HashSet<>(Arrays.asList("Plugin-Version", "Config-Version"));

    /**
     * Only these names are rewritten from %name% to {name}; any other %...% text in a message is
     * left as it is.
     */
    private static final String[] PLACEHOLDERS = {"player", "count", "players"};

    /**
     * LinkedHashMap keeps these in insertion order, which is the order convert applies them in.
     */
    static final Map<String, String> RENAMED = new LinkedHashMap<>();

    static {
        RENAMED.put("Discord-Bot.Autorized-Roles", "Discord-Bot.Authorized-Roles");
        RENAMED.put("Bypass-Permission.Bypasss-Whitelist-Permission", "Bypass-Permission.Permission");
        RENAMED.put("AntiRemove.Anti-Remove-Permission", "AntiRemove.Permission");
    }

    /**
     * Former default messages by path. A value that still matches exactly is an untouched
     * default and is removed; any customisation is kept.
     */
    static final Map<String, String> OLD_DEFAULTS = new LinkedHashMap<>();

    static {
        OLD_DEFAULTS.put("Messages.No-Perms", "<red>You dont have permission to do that");
        OLD_DEFAULTS.put("Messages.No-Args", "<red>Command is missing arguments");
        OLD_DEFAULTS.put("Messages.Removed", "<red>The user {player} was removed to the whitelist");
    }

    /** The resolved config, the backup made (if any), and whether the file was newly created. */
    public static final class Result {
        public final YamlConfiguration config;
        public final Path backup;
        public final boolean created;

        Result(YamlConfiguration config, Path backup, boolean created) {
            this.config = config;
            this.backup = backup;
            this.created = created;
        }
    }

    /** Whitelist strings recovered from an old-format (list) config, for migration. */
    public interface WhitelistImport {
        /**
         * An IOException from the callback escapes load before anything is written, so a failed
         * import leaves Settings.yml untouched.
         */
        void accept(List<String> names) throws IOException;
    }

    private final Path folder;
    private final String pluginVersion;

    public ConfigFile(Path folder, String pluginVersion) {
        this.folder = folder;
        this.pluginVersion = pluginVersion;
    }

    public Path file() {
        return folder.resolve(NAME);
    }

    /**
     * Brings the file on disk to the current version, keeping every customised value.
     * Only writes if something actually changed.
     */
    public Result load(WhitelistImport whitelist) throws IOException, InvalidConfigurationException {
        // The template is read from the jar on every call; if the resource is missing, an
        // IOException is thrown before the user's file is touched.
        String template = template();
        Path file = file();
        if (!Files.exists(file)) {
            // First run: the template is written verbatim, with no backup, and the result is
            // marked created.
            AtomicFiles.write(file, template);
            return new Result(parse(template), null, true);
        }

        String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        YamlConfiguration user = parse(text);

        // convert mutates the parsed config in place; its changes exist only in memory until the
        // merge below writes them.
        boolean converted = convert(user, whitelist);

        // Both version stamps must equal the values substituted into the template for the file to
        // count as current.
        boolean current = CONFIG_VERSION.equals(user.getString("Config-Version"))
                && pluginVersion.equals(user.getString("Plugin-Version"));
        // Fast path: nothing converted, both stamps current, and every template leaf present, so
        // the user's config is used as is.
        if (!converted && current && hasEveryKey(user, parse(template))) {
            return new Result(user, null, false);
        }

        String merged = YamlUpdater.merge(template, user, FORCED);
        // If the merge reproduces the file exactly, there is nothing to write, so no backup is
        // made.
        if (merged.equals(text)) {
            return new Result(user, null, false);
        }
        // The backup is taken before the write, so the previous file survives a failed write; its
        // name uses the old Config-Version, or "unknown" when that is absent.
        Path backup = backup(file, user.getString("Config-Version", "unknown"));
        AtomicFiles.write(file, merged);
        // The result is re-parsed from the merged text so that it matches what is now on disk.
        return new Result(parse(merged), backup, false);
    }

    private static boolean convert(YamlConfiguration user, WhitelistImport whitelist) throws IOException {
        boolean converted = false;

        if (user.isList("Whitelist")) {
            whitelist.accept(user.getStringList("Whitelist"));
            converted = true;
        }

        for (Map.Entry<String, String> renamed : RENAMED.entrySet()) {
            if (!user.contains(renamed.getKey())) {
                continue;
            }
            // If the new path is already set, the user's value there wins and the old one is not
            // copied; converted is still set, so the merge still runs.
            if (!user.contains(renamed.getValue())) {
                user.set(renamed.getValue(), user.get(renamed.getKey()));
            }
            converted = true;
        }

        ConfigurationSection messages = user.getConfigurationSection("Messages");
        if (messages != null) {
            for (String key : messages.getKeys(false)) {
                String value = messages.getString(key);
                // Missing values and values with no '%' are skipped without any work.
                if (value == null || value.indexOf('%') < 0) {
                    continue;
                }
                String updated = value;
                for (String name : PLACEHOLDERS) {
                    // For example, "%player% was added" becomes "{player} was added".
                    updated = updated.replace("%" + name + "%", "{" + name + "}");
                }
                if (!updated.equals(value)) {
                    messages.set(key, updated);
                    converted = true;
                }
            }
        }

        for (Map.Entry<String, String> old : OLD_DEFAULTS.entrySet()) {
            // Only an exact match counts as untouched; set(key, null) removes the path from the
            // user's config.
            if (old.getValue().equals(user.getString(old.getKey()))) {
                user.set(old.getKey(), null);
                converted = true;
            }
        }
        return converted;
    }

    /**
     * Only leaf keys are checked; sections are skipped because their leaves already cover them.
     */
    private static boolean hasEveryKey(YamlConfiguration user, YamlConfiguration template) {
        for (String key : template.getKeys(true)) {
            if (!template.isConfigurationSection(key) && !user.contains(key)) {
                return false;
            }
        }
        return true;
    }

    /** Writes a value into the user's file, merged with the template. */
    public void set(String path, Object value) throws IOException, InvalidConfigurationException {
        Path file = file();
        // With no file on disk, the merge starts from an empty config, so the result is the
        // template plus this one value.
        YamlConfiguration user = Files.exists(file)
                ? parse(new String(Files.readAllBytes(file), StandardCharsets.UTF_8))
                : new YamlConfiguration();
        user.set(path, value);
        AtomicFiles.write(file, YamlUpdater.merge(template(), user, FORCED));
    }

    private Path backup(Path file, String version) throws IOException {
        Path dir = folder.resolve("old-configs");
        Files.createDirectories(dir);
        // The stamp has one-second resolution; the loop below adds -1, -2 and so on when a backup
        // from the same second already exists.
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        // Every character other than a letter, digit or dot becomes '_', so "3.0 beta" gives
        // "3.0_beta".
        String safe = version.replaceAll("[^0-9A-Za-z.]", "_");
        Path target = dir.resolve("Settings-" + safe + "-" + stamp + ".yml");
        for (int i = 1; Files.exists(target); i++) {
            target = dir.resolve("Settings-" + safe + "-" + stamp + "-" + i + ".yml");
        }
        Files.copy(file, target);
        return target;
    }

    static YamlConfiguration parse(String text) throws InvalidConfigurationException {
        YamlConfiguration yaml = new YamlConfiguration();
        // Malformed YAML throws InvalidConfigurationException here, before any write in load or
        // set, so a broken user file is never overwritten.
        yaml.loadFromString(text);
        return yaml;
    }

    /** The bundled template with placeholders resolved. */
    public String template() throws IOException {
        try (InputStream in = ConfigFile.class.getResourceAsStream("/" + NAME)) {
            if (in == null) {
                throw new IOException("Missing " + NAME + " in the plugin jar");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            // Substituting both tokens means a freshly written file always carries the current
            // stamps that load compares against.
            return new String(out.toByteArray(), StandardCharsets.UTF_8)
                    .replace("@plugin_version@", pluginVersion)
                    .replace("@config_version@", CONFIG_VERSION);
        }
    }

    /** The shipped defaults, parsed from the template. */
    public YamlConfiguration defaults() throws IOException, InvalidConfigurationException {
        return parse(template());
    }
}
