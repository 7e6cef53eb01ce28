/*
 * Turns the loaded config section into an immutable snapshot, reading every value once, in the
 * constructor. Every setting has a fallback. Missing booleans and strings take defaults. Unknown
 * mode or hook text falls back and adds a warning. Blank permission nodes revert to default nodes.
 * The Discord status and activity type are coerced into the range they allow. Callers read the
 * collected warnings to report what was replaced.
 */
package com.zentelio.orangewhitelist4.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Settings.yml parsed into an immutable snapshot.
 */
public final class Settings {

    /**
     * Parsed case-insensitively; any text other than BAN yields KICK.
     */
    public enum Mode {KICK, BAN}

    public enum Hook {PLUGIN, LITEBANS}

    /** Configurable permission nodes. */
    public static final class Permissions {
        private final String enableDisable;
        private final String addRemove;
        private final String reload;
        private final String all;

        Permissions(String enableDisable, String addRemove, String reload, String all) {
            this.enableDisable = enableDisable;
            this.addRemove = addRemove;
            this.reload = reload;
            this.all = all;
        }

        public String enableDisable() {
            return enableDisable;
        }

        public String addRemove() {
            return addRemove;
        }

        public String reload() {
            return reload;
        }

        public String all() {
            return all;
        }
    }

    public static final class Discord {
        private final boolean enabled;
        private final String token;
        private final String language;
        private final String status;
        private final int activityType;
        private final String activityName;
        private final List<String> authorizedRoles;

        /**
         * Reads full "Discord-Bot.*" paths from the root section it is given, not from a
         * subsection.
         */
        Discord(ConfigurationSection c) {
            enabled = c.getBoolean("Discord-Bot.Enabled", false);
            // Trimmed, so stray spaces around the token do not affect configured() or
            // sameConnection().
            token = c.getString("Discord-Bot.Token", "").trim();
            language = c.getString("Discord-Bot.Language", "English");
            // Only idle, dnd and invisible are kept; anything else, including typos, quietly
            // becomes "online", and no warning is recorded.
            String configured = c.getString("Discord-Bot.Status", "online").trim().toLowerCase(Locale.ROOT);
            status = (configured.equals("idle") || configured.equals("dnd") || configured.equals("invisible"))
                    ? configured : "online";
            // Clamped to 0..5: a configured -1 becomes 0, and 9 becomes 5.
            activityType = Math.max(0, Math.min(5, c.getInt("Discord-Bot.Activity-Type", 0)));
            activityName = c.getString("Discord-Bot.Activity-Name", "");
            List<String> roles = new ArrayList<>();
            // String.valueOf turns entries that YAML read as numbers into digit strings; entries
            // that are blank after trimming are dropped.
            for (Object role : c.getList("Discord-Bot.Authorized-Roles", Collections.emptyList())) {
                String id = String.valueOf(role).trim();
                if (!id.isEmpty()) {
                    roles.add(id);
                }
            }
            authorizedRoles = Collections.unmodifiableList(roles);
        }

        public boolean enabled() {
            return enabled;
        }

        public String token() {
            return token;
        }

        public String language() {
            return language;
        }

        public String status() {
            return status;
        }

        public int activityType() {
            return activityType;
        }

        public String activityName() {
            return activityName;
        }

        public List<String> authorizedRoles() {
            return authorizedRoles;
        }

        /**
         * An empty token, or one starting with "YOUR_", counts as not configured.
         */
        public boolean configured() {
            return !token.isEmpty() && !token.startsWith("YOUR_");
        }

        /** Whether two snapshots have the same connection settings, including presence. */
        public boolean sameConnection(Discord other) {
            // Authorized roles are not compared, so a change to the role list alone still reports
            // the same connection.
            return enabled == other.enabled
                    && token.equals(other.token)
                    && language.equals(other.language)
                    && status.equals(other.status)
                    && activityType == other.activityType
                    && activityName.equals(other.activityName);
        }
    }

    private final boolean enabled;
    private final Mode mode;
    private final boolean updateChecker;

    private final Hook hook;
    private final String banReason;

    private final Permissions permissions;

    private final boolean bypass;
    private final String bypassPermission;

    private final boolean antiRemove;
    private final String antiRemovePermission;

    private final Discord discord;

    /** Configured values that could not be used and were replaced by a fallback. */
    private final List<String> warnings;

    private Settings(ConfigurationSection c) {
        List<String> problems = new ArrayList<>();

        enabled = c.getBoolean("Plugin-Config.Enabled-Whitelist", true);
        // Trimmed and compared ignoring case: "ban " gives BAN with no warning, while "Kik" gives
        // KICK and a warning.
        String configuredMode = c.getString("Plugin-Config.Mode", "KICK").trim();
        mode = configuredMode.equalsIgnoreCase("BAN") ? Mode.BAN : Mode.KICK;
        if (!configuredMode.equalsIgnoreCase("BAN") && !configuredMode.equalsIgnoreCase("KICK")) {
            problems.add("Plugin-Config.Mode is '" + configuredMode
                    + "', which is not KICK or BAN: KICK is used.");
        }
        updateChecker = c.getBoolean("Plugin-Config.Update-Checker", true);

        // Same pattern as the mode: anything other than LITEBANS or PLUGIN, ignoring case, becomes
        // PLUGIN and is recorded as a problem.
        String configuredHook = c.getString("Kick-Ban-Hooks.Hook", "PLUGIN").trim();
        hook = configuredHook.equalsIgnoreCase("LITEBANS") ? Hook.LITEBANS : Hook.PLUGIN;
        if (!configuredHook.equalsIgnoreCase("LITEBANS") && !configuredHook.equalsIgnoreCase("PLUGIN")) {
            problems.add("Kick-Ban-Hooks.Hook is '" + configuredHook
                    + "', which is not PLUGIN or LiteBans: PLUGIN is used.");
        }
        // The ban reason is taken as written, with no trimming or validation; only a missing key
        // uses the default.
        banReason = c.getString("Kick-Ban-Hooks.Ban-Message", "You are not in the Whitelist of this server!!!");

        // Blank nodes fall back to the default node.
        permissions = new Permissions(
                permission(c, "Permissions.Enable-Disable", "orangewhitelist.set"),
                permission(c, "Permissions.Add-Remove", "orangewhitelist.manage"),
                permission(c, "Permissions.Reload", "orangewhitelist.reload"),
                permission(c, "Permissions.ALL", "orangewhitelist.admin"));

        bypass = c.getBoolean("Bypass-Permission.Enable-Permission-Bypass", false);
        bypassPermission = permission(c, "Bypass-Permission.Permission", "orangewhitelist.bypass");

        antiRemove = c.getBoolean("AntiRemove.Enable-AntiRemove", false);
        antiRemovePermission = permission(c, "AntiRemove.Permission", "orangewhitelist.antiremove");

        discord = new Discord(c);

        warnings = Collections.unmodifiableList(problems);
    }

    /**
     * The constructor is private, so this is the only way to get a snapshot; each call reads the
     * section afresh.
     */
    public static Settings from(ConfigurationSection config) {
        return new Settings(config);
    }

    private static String permission(ConfigurationSection c, String path, String fallback) {
        String value = c.getString(path);
        // A missing value, or one that is only whitespace, yields the fallback node; any other
        // value is used trimmed, so " my.node " becomes "my.node".
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }

    public boolean enabled() {
        return enabled;
    }

    public Mode mode() {
        return mode;
    }

    public boolean updateChecker() {
        return updateChecker;
    }

    public Hook hook() {
        return hook;
    }

    public String banReason() {
        return banReason;
    }

    public Permissions permissions() {
        return permissions;
    }

    public boolean bypass() {
        return bypass;
    }

    public String bypassPermission() {
        return bypassPermission;
    }

    public boolean antiRemove() {
        return antiRemove;
    }

    public String antiRemovePermission() {
        return antiRemovePermission;
    }

    public Discord discord() {
        return discord;
    }

    public List<String> warnings() {
        return warnings;
    }
}
