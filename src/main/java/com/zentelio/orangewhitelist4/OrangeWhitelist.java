package com.zentelio.orangewhitelist4;

import com.zentelio.orangewhitelist4.command.OwlCommand;
import com.zentelio.orangewhitelist4.compat.Server;
import com.zentelio.orangewhitelist4.config.ConfigFile;
import com.zentelio.orangewhitelist4.config.Settings;
import com.zentelio.orangewhitelist4.discord.DiscordBot;
import com.zentelio.orangewhitelist4.listener.AccessListener;
import com.zentelio.orangewhitelist4.listener.LoginListener;
import com.zentelio.orangewhitelist4.text.Messages;
import com.zentelio.orangewhitelist4.text.Msg;
import com.zentelio.orangewhitelist4.text.Ph;
import com.zentelio.orangewhitelist4.util.Logs;
import com.zentelio.orangewhitelist4.util.Tasks;
import com.zentelio.orangewhitelist4.util.UpdateChecker;
import com.zentelio.orangewhitelist4.whitelist.Access;
import com.zentelio.orangewhitelist4.whitelist.Bans;
import com.zentelio.orangewhitelist4.whitelist.Whitelist;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plugin: it ties the pieces together, loads the files, registers
 * the listeners, runs the commands, handles reloads and shuts down.
 * Everything interesting happens in the classes it calls.
 */
public final class OrangeWhitelist extends JavaPlugin implements Listener {

    /** SpigotMC resource page, used by the update checker. */
    private static final int RESOURCE_ID = 116656;

    /** Result of adding, removing, or enabling the whitelist. */
    public enum Outcome {
        /** Done. */
        DONE,
        /** The player is already on the whitelist. */
        ALREADY,
        /** The player is not on the whitelist. */
        NOT_ON_LIST,
        /** The player may not be removed (anti-remove). */
        PROTECTED,
        /** Not a valid Minecraft username. */
        INVALID_NAME,
        /** The file could not be written. */
        FAILED
    }

    private final Logs logs = new Logs(getLogger(), getName());
    private final Messages messages = new Messages();

    /** Read by every event listener, so it must be seen as soon as reloaded. */
    private volatile Settings settings;

    private Tasks tasks;
    private ConfigFile configFile;
    private Whitelist whitelist;
    private Bans bans;
    private Access access;
    private LoginListener loginListener;
    private DiscordBot discord;
    private UpdateChecker updates;

    /** Set when a newer version exists; read from the join thread. */
    private volatile String update;

    /** False until onEnable finished: disable must not undo a failed start. */
    private boolean ready;

    @Override
    public void onEnable() {
        long start = System.currentTimeMillis();
        logs.info("Starting OrangeWhitelist v" + getDescription().getVersion()
                + " on " + Bukkit.getBukkitVersion()
                + " (Java " + System.getProperty("java.version") + ")");

        tasks = new Tasks(this);
        configFile = new ConfigFile(getDataFolder().toPath(),
                getDescription().getVersion());
        whitelist = new Whitelist(getDataFolder().toPath().resolve("Whitelist.yml"));
        bans = new Bans(getDataFolder().toPath().resolve("Bans.yml"));

        // Lists load before the config, because loading the config may import the old Whitelist
        // list of Settings.yml into the whitelist; loading the lists after that would read the
        // file again over the imported names.
        loadLists(null);
        YamlConfiguration config = loadConfig(null);
        settings = Settings.from(config);
        messages.load(config);
        reportWarnings(null);

        // Access receives the settings read at startup; later changes reach it only through
        // applySettings, which calls configure.
        access = new Access(whitelist, bans, messages, tasks, logs, settings);

        PluginCommand command =
                Objects.requireNonNull(getCommand("orangewhitelist"),
                        "orangewhitelist command missing from plugin.yml");
        OwlCommand executor = new OwlCommand(this);
        command.setExecutor(executor);
        command.setTabCompleter(executor);

        getServer().getPluginManager().registerEvents(
                new AccessListener(access, tasks), this);
        getServer().getPluginManager().registerEvents(this, this);
        updateLoginListener();

        discord = new DiscordBot(this);
        discord.start(settings.discord());

        // Runs after the listeners are registered, so players already online when the plugin
        // starts are checked once against the loaded lists and nobody slips in between.
        access.enforce();
        checkUpdates();
        ready = true;

        logs.success("OrangeWhitelist enabled in "
                + (System.currentTimeMillis() - start) + " ms (Minecraft " + Server.version()
                + ", whitelist " + (settings.enabled() ? "ON" : "OFF")
                + ", " + whitelist.size() + " players, mode " + settings.mode() + ").");
        warnIfNobodyCanJoin();
    }

    @Override
    public void onDisable() {
        // A start that failed part way leaves discord unset or unstarted, so stopping here would
        // act on a half-built plugin.
        if (!ready) return;
        ready = false;
        discord.stop();
        logs.info("OrangeWhitelist disabled.");
    }

    /**
     * Reads both lists from disk. A file that is broken is reported and
     * the rest is still loaded.
     *
     * @param reporter has to see the problem in chat, or null
     * @return false if any list could not be read
     */
    private boolean loadLists(final CommandSender reporter) {
        boolean ok = true;
        try {
            List<String> skipped = whitelist.load();
            if (!skipped.isEmpty()) {
                logs.warn("Whitelist.yml has entries that are not player names; "
                        + "they were skipped: " + String.join(", ", skipped));
            }
        } catch (IOException | InvalidConfigurationException e) {
            ok = false;
            unreadable("Whitelist.yml", e, reporter);
        }
        try {
            bans.load();
        } catch (IOException | InvalidConfigurationException e) {
            ok = false;
            unreadable("Bans.yml", e, reporter);
        }
        return ok;
    }

    private void unreadable(final String file, final Exception e, final CommandSender reporter) {
        logs.error(file + " cannot be read: " + firstLine(e.getMessage())
                + (reporter == null
                        ? ". Until it is fixed and /owl reload is run it counts as empty, "
                                + "and it will not be written over."
                        : ". What was loaded before stays in use."));
        if (reporter != null) {
            messages.send(reporter, Msg.WRITE_FAILED, Ph.of("file", file));
        }
    }

    /**
     * Reads Settings.yml, creating or updating it when needed. When it
     * cannot be read the previous settings stay in use, or the defaults
     * at startup.
     *
     * @param reporter has to see the problem in chat, or null
     * @return the loaded file, or null when it could not be read and the
     *         previous settings stay in use
     */
    private YamlConfiguration loadConfig(final CommandSender reporter) {
        try {
            ConfigFile.Result result = configFile.load(this::importOldWhitelist);
            if (result.created) logs.success("Settings.yml created.");
            if (result.backup != null) {
                logs.success("Settings.yml updated to 4.0"
                        + " keeping your values (backup: old-configs/"
                        + result.backup.getFileName() + ").");
            }
            return result.config;
        } catch (IOException | InvalidConfigurationException e) {
            logs.error("Settings.yml cannot be read: " + e.getMessage());
            if (reporter != null) {
                messages.send(reporter, Msg.WRITE_FAILED, Ph.of("file", "Settings.yml"));
            }
            // On a reload the old settings are still valid, so null tells the caller to keep them
            // rather than fall back to defaults.
            if (settings != null) {
                logs.error("It was not changed and the previous settings stay in use.");
                return null;
            }
            logs.error("It was not changed. Until it is fixed the whitelist stays ON "
                    + "with the default settings.");
            // At startup there are no previous settings, so the bundled defaults are used; if even
            // those fail to parse, an empty configuration leaves Settings.from to supply its own
            // values.
            try {
                return configFile.defaults();
            } catch (IOException | InvalidConfigurationException broken) {
                return new YamlConfiguration();
            }
        }
    }

    /**
     * Only the first line of a parser message is logged, since YAML errors can span many lines; a
     * null message becomes a fixed text.
     */
    private static String firstLine(final String text) {
        return text == null ? "unknown error" : text.split("\n")[0];
    }

    /**
     * Saves the old {@code Whitelist} list of Settings.yml into
     * Whitelist.yml.
     */
    private void importOldWhitelist(final List<String> names) throws IOException {
        int added = whitelist.importAll(names);
        logs.success("Moved the Whitelist list of Settings.yml to Whitelist.yml ("
                + added + " of " + names.size() + " names were new).");
        // These two names are matched ignoring case, so any spelling of them in the old list
        // produces the warning.
        for (String example : new String[]{"SampleOwner", "Notch"}) {
            if (names.stream().anyMatch(name -> name.equalsIgnoreCase(example))) {
                logs.warn("The whitelist contains '" + example
                        + "', an example entry of older versions. Remove it with /owl remove "
                        + example + " if that player is not yours.");
            }
        }
    }

    /** Prints everything found wrong in the configuration. */
    private void reportWarnings(final CommandSender reporter) {
        for (String warning : settings.warnings()) {
            logs.warn(warning);
            if (reporter != null) reporter.sendMessage("\u00a7e" + warning);
        }
    }

    /** Warns when the whitelist is on and empty, so nobody can join. */
    private void warnIfNobodyCanJoin() {
        if (settings.enabled() && whitelist.size() == 0) {
            logs.warn("The whitelist is ON and empty: nobody can join"
                    + (settings.bypass() ? " without the bypass permission" : "")
                    + ". Add players with /owl add <name> (also from the console) "
                    + "or turn it off with /owl disable.");
        }
    }

    /** Starts or stops listening to PlayerLoginEvent according to the config. */
    private void updateLoginListener() {
        // Registering twice would run the handler twice per login, so it only registers when none
        // is held, and unregisters only when one is held.
        if (settings.bypass() && loginListener == null) {
            try {
                loginListener = new LoginListener(access);
                getServer().getPluginManager().registerEvents(loginListener, this);
            } catch (LinkageError removed) {
                loginListener = null;
                logs.warn("This server has no PlayerLoginEvent: the bypass permission "
                        + "is checked when players join.");
            }
        } else if (!settings.bypass() && loginListener != null) {
            HandlerList.unregisterAll(loginListener);
            loginListener = null;
        }
    }

    /** Takes a fresh configuration into use, everywhere at once. */
    private void applySettings(final YamlConfiguration config) {
        settings = Settings.from(config);
        messages.load(config);
        access.configure(settings);
        updateLoginListener();
        discord.update(settings.discord());
    }

    /** Looks for a newer version in the background. */
    private void checkUpdates() {
        if (!settings.updateChecker()) return;
        updates = new UpdateChecker(RESOURCE_ID);
        final String current = getDescription().getVersion();
        // The callback may run on another thread, which is why update is volatile; a null result
        // means no newer version and leaves update unchanged.
        updates.check(current).thenAccept(newer -> {
            if (newer == null) return;
            update = newer;
            logs.warn("OrangeWhitelist " + newer + " is available (this server runs "
                    + current + "): https://www.spigotmc.org/resources/" + RESOURCE_ID);
        });
    }

    /** Tells players with the admin permission about a newer version when they join. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(final PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (update != null && player.hasPermission(settings.permissions().all())) {
            // Sent 40 ticks, about two seconds, after the join so the message is not lost among
            // the join messages.
            tasks.later(40, () -> messages.send(player, Msg.UPDATE_AVAILABLE,
                    Ph.of("version", update, "current", getDescription().getVersion())));
        }
    }

    // The operations the command layer delegates.

    /**
     * Reads both files again and rebuilds everything with the new
     * values. A file that cannot be read does not stop the rest:
     * whatever was read takes effect and {@link Access#enforce} removes
     * who must go, as at startup.
     */
    public void reload(final CommandSender sender) {
        boolean ok = loadLists(sender);
        YamlConfiguration config = loadConfig(sender);
        // Without a readable config the old settings and warnings stay, and the reload counts as
        // partly failed.
        if (config != null) {
            applySettings(config);
            reportWarnings(sender);
        } else {
            ok = false;
        }
        // Enforced even when a file failed, using whatever lists and settings are now loaded.
        int removed = access.enforce();
        // The success message only goes out when every file was read; failures were already
        // reported to the sender by loadLists or loadConfig.
        if (ok) messages.send(sender, Msg.RELOAD);
        logs.success("Reloaded by " + sender.getName()
                + (ok ? "" : " (a file could not be read; what was loaded before stays)")
                + (removed > 0
                        ? ", " + removed + " players who are not on the whitelist were removed."
                        : "."));
        warnIfNobodyCanJoin();
    }

    /** Turns the whitelist on or off, announces it and removes the outsiders. */
    public void setEnabled(final boolean enabled, final CommandSender sender) {
        Outcome outcome = switchWhitelist(enabled, sender.getName());
        if (outcome == Outcome.FAILED) {
            messages.send(sender, Msg.WRITE_FAILED, Ph.of("file", "Settings.yml"));
        } else {
            messages.send(sender, enabled ? Msg.W_ON : Msg.W_OFF);
        }
    }

    /** Adds a player to Whitelist.yml and tells who typed it. */
    public void add(final String name, final CommandSender sender) {
        reply(sender, messageFor(addPlayer(name, sender.getName()), Msg.ADDED),
                name, "Whitelist.yml");
    }

    /** Removes a player from Whitelist.yml and tells who typed it. */
    public void remove(final String name, final CommandSender sender) {
        reply(sender, messageFor(removePlayer(name, sender.getName()), Msg.REMOVED),
                name, "Whitelist.yml");
    }

    private void reply(final CommandSender sender, final Msg msg,
            final String name, final String file) {
        // A null message stands for FAILED, the only outcome messageFor does not map, so it
        // becomes a write failure for the named file.
        if (msg == null) {
            messages.send(sender, Msg.WRITE_FAILED, Ph.of("file", file));
        } else {
            messages.send(sender, msg, Ph.of("player", name));
        }
    }

    /** Maps an outcome to the message that states it. */
    public static Msg messageFor(final Outcome outcome, final Msg done) {
        switch (outcome) {
            case DONE:          return done;
            case ALREADY:       return Msg.ALREADY_WHITELISTED;
            case NOT_ON_LIST:   return Msg.NO_WHITELISTED_PLAYER;
            case PROTECTED:     return Msg.CANT_REMOVE;
            case INVALID_NAME:  return Msg.INVALID_NAME;
            // FAILED lands here and returns null, which callers treat as a write error.
            default:            return null;
        }
    }

    /**
     * Turns the whitelist on or off. Written to the config first: when
     * that fails, nothing changes and the switch can be retried.
     */
    public Outcome switchWhitelist(final boolean enabled, final String by) {
        YamlConfiguration config;
        try {
            // The value is written to disk first and then read back, so the running settings
            // always match the file; if writing fails nothing in memory changed.
            configFile.set("Plugin-Config.Enabled-Whitelist", enabled);
            // Loading again may also run the old whitelist import, as at startup.
            config = configFile.load(this::importOldWhitelist).config;
        } catch (IOException | InvalidConfigurationException e) {
            logs.error("Could not write Settings.yml: " + e.getMessage());
            return Outcome.FAILED;
        }
        applySettings(config);
        int removed = access.enforce();
        logs.success("Whitelist turned " + (enabled ? "ON" : "OFF") + " by "
                + by + (removed > 0
                        ? " (" + removed + " players who are not on it were removed)."
                        : "."));
        if (enabled) warnIfNobodyCanJoin();
        return Outcome.DONE;
    }

    /** Adds a player, and lifts the ban OrangeWhitelist may have given them. */
    public Outcome addPlayer(final String name, final String by) {
        // Invalid names are rejected before any file is touched.
        if (!Whitelist.valid(name)) return Outcome.INVALID_NAME;
        try {
            if (!whitelist.add(name)) return Outcome.ALREADY;
        } catch (IOException e) {
            logs.error("Could not write Whitelist.yml: " + e.getMessage());
            return Outcome.FAILED;
        }
        // Only reached when the name was newly added, so a repeated add never lifts a ban.
        boolean pardoned = access.pardon(name);
        logs.success(name + " was added to the whitelist by " + by
                + (pardoned ? " (the ban OrangeWhitelist gave them was lifted)." : "."));
        return Outcome.DONE;
    }

    /** Removes a player and, with the whitelist on, locks them out at once. */
    public Outcome removePlayer(final String name, final String by) {
        // Checked first so a player not on the list reports NOT_ON_LIST even if they hold the
        // anti-remove permission.
        if (!whitelist.contains(name)) return Outcome.NOT_ON_LIST;
        // The exact online player is looked up once; the same object is used for the protection
        // check and for removal afterwards.
        Player online = Bukkit.getPlayerExact(name);
        // Protection only applies to an online player holding the permission; offline players can
        // always be removed.
        if (settings.antiRemove()
                && online != null
                && online.hasPermission(settings.antiRemovePermission())) {
            return Outcome.PROTECTED;
        }
        try {
            // A false result covers an entry that disappeared between the contains check and this
            // call.
            if (!whitelist.remove(name)) return Outcome.NOT_ON_LIST;
        } catch (IOException e) {
            logs.error("Could not write Whitelist.yml: " + e.getMessage());
            return Outcome.FAILED;
        }
        logs.success(name + " was removed from the whitelist by " + by + ".");
        // Only kicked when the whitelist is on and the player has no other way in, such as the
        // bypass permission.
        if (online != null && settings.enabled() && !access.allowed(online)) {
            access.remove(online);
        }
        return Outcome.DONE;
    }

    // Getters for the command layer.

    public Settings settings() { return settings; }

    public Logs logs() { return logs; }

    public Messages messages() { return messages; }

    public Tasks tasks() { return tasks; }

    public Whitelist whitelist() { return whitelist; }

    public Access access() { return access; }
}
