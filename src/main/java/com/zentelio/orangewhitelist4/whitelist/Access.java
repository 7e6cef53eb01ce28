package com.zentelio.orangewhitelist4.whitelist;

import com.zentelio.orangewhitelist4.config.Settings;
import com.zentelio.orangewhitelist4.text.Messages;
import com.zentelio.orangewhitelist4.text.Msg;
import com.zentelio.orangewhitelist4.text.Ph;
import com.zentelio.orangewhitelist4.util.Logs;
import com.zentelio.orangewhitelist4.util.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * The policy: who may join, who gets kicked when the whitelist gate closes
 * behind them, and the {@code Mode: BAN} path — recording a turned-away name
 * in OrangeWhitelist's own ban list, or through the LiteBans hook.
 *
 * <p>Also remembers, in memory, which join attempts the gate turned away this
 * session. Names only, capped and expiring, never saved to disk.
 */
public final class Access {

    /** How many denied join attempts to remember. */
    private static final int DENIED_MEMORY = 50;
    /** How long a denied attempt is remembered: one hour, in milliseconds. */
    private static final long REMEMBER_DENIED_MILLIS = 60L * 60L * 1000L;

    private final Whitelist whitelist;
    private final Bans bans;
    private final Punishments punishments;
    private final Messages messages;
    private final Tasks tasks;

    /** Players this plugin kicked, until {@link #forgetKicked} consumes the flag. */
    private final Set<UUID> kickedOnJoin = ConcurrentHashMap.newKeySet();

    /** Names the gate turned away this session, oldest first, bounded and expiring. */
    private final Map<String, Long> denied = Collections.synchronizedMap(new LinkedHashMap<>());

    /**
     * Volatile so that configure on one thread is seen by join checks on others; methods copy it
     * to a local so one call uses a single Settings.
     */
    private volatile Settings settings;

    public Access(Whitelist whitelist, Bans bans, Messages messages, Tasks tasks, Logs logs, Settings settings) {
        this.whitelist = whitelist;
        this.bans = bans;
        this.punishments = new Punishments(bans, logs);
        this.messages = messages;
        this.tasks = tasks;
        this.settings = settings;
    }

    public void configure(Settings settings) {
        this.settings = settings;
    }

    public boolean onList(String name) {
        return whitelist.contains(name);
    }

    public boolean banned(UUID uuid) {
        return bans.banned(uuid);
    }

    /** May this online player stay? Whitelisted, or covered by the bypass permission. */
    public boolean allowed(Player player) {
        Settings s = settings;
        return whitelist.contains(player.getName())
                || (s.bypass() && player.hasPermission(s.bypassPermission()));
    }

    /** The kick screen for players turned away. */
    public String kickMessage() {
        return messages.text(Msg.KICK_MESSAGE, Ph.NONE);
    }

    /** Ban-screen text for {@code Mode: BAN}, rendered from the configured reason. */
    public String banMessage() {
        return messages.render(settings.banReason());
    }

    /** A join the gate turned away. Remembers the name, and — under {@code Mode: BAN} — records the ban. */
    public void turnAway(String name, UUID uuid) {
        remember(name);
        Settings s = settings;
        // The join event may arrive off the main thread, and a LiteBans ban or a file write
        // belongs on the main thread, so the ban is handed to tasks.sync.
        if (s.mode() == Settings.Mode.BAN) {
            // The lambda captures s, so the ban follows the settings that were in force at the
            // denial, even if a reload happens first.
            tasks.sync(() -> punishments.ban(s, messages, name, uuid));
        }
    }

    /**
     * Kick every online player who may not be here. Whitelisted players stay.
     *
     * @return how many were kicked
     */
    public int enforce() {
        if (!settings.enabled()) {
            return 0;
        }
        int kicked = 0;
        // Iterates over a copy because kicking changes the online-player collection during the
        // loop.
        for (Player player : new ArrayList<>(Bukkit.getOnlinePlayers())) {
            if (!allowed(player)) {
                remove(player);
                kicked++;
            }
        }
        return kicked;
    }

    /**
     * Remove one player from a whitelisted server: kick with the kick screen and,
     * under {@code Mode: BAN}, record the ban as if turned away at the door.
     */
    public void remove(Player player) {
        Settings s = settings;
        // Real access attempt: worth remembering.
        remember(player.getName());
        if (s.mode() == Settings.Mode.BAN) {
            // Called directly, not through tasks.sync, because kickPlayer below already requires
            // the main thread.
            punishments.ban(s, messages, player.getName(), player.getUniqueId());
        }
        // Flagged before the kick so the quit handler can consume it through forgetKicked.
        kickedOnJoin.add(player.getUniqueId());
        player.kickPlayer(kickMessage());
    }

    /** Lift the bans recorded under this name. */
    public boolean pardon(String name) {
        return punishments.pardon(name);
    }

    /** Remember we kicked them. */
    public void markKicked(UUID uuid) {
        kickedOnJoin.add(uuid);
    }

    /** @return whether we had kicked them (and the flag is now consumed) */
    public boolean forgetKicked(UUID uuid) {
        return kickedOnJoin.remove(uuid);
    }

    /** Record a turned-away join under its name, newest last, dropping expired or excess entries. */
    private void remember(String name) {
        long now = System.currentTimeMillis();
        // Every access to the synchronized map locks on the map itself, so this sequence is atomic
        // against recentlyDenied.
        synchronized (denied) {
            // Re-insert so the name counts as newest (plain puts keep the original position).
            denied.remove(name);
            denied.put(name, now);
            // Expired entries are dropped on each insert, so the map only ever shrinks when a new
            // denial arrives.
            denied.values().removeIf(time -> now - time > REMEMBER_DENIED_MILLIS);
            // Evicts from the head, which is the oldest insertion; with a 50 cap, the 51st
            // distinct name drops the oldest one.
            while (denied.size() > DENIED_MEMORY) {
                denied.remove(denied.keySet().iterator().next());
            }
        }
    }

    /**
     * Names the gate turned away this session, still inside the memory window,
     * most recent first. Names that are on the whitelist by now are skipped.
     */
    public List<String> recentlyDenied() {
        long now = System.currentTimeMillis();
        List<String> names = new ArrayList<>();
        synchronized (denied) {
            for (Map.Entry<String, Long> entry : denied.entrySet()) {
                // The age is checked again here because an entry may have expired since the last
                // insert.
                if (now - entry.getValue() <= REMEMBER_DENIED_MILLIS && !whitelist.contains(entry.getKey())) {
                    names.add(entry.getKey());
                }
            }
        }
        // The map iterates oldest first, so reversing gives most recent first.
        Collections.reverse(names);
        return names;
    }

    public Settings settings() {
        return settings;
    }
}
