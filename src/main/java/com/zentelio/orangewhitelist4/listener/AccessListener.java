package com.zentelio.orangewhitelist4.listener;

import com.zentelio.orangewhitelist4.config.Settings;
import com.zentelio.orangewhitelist4.util.Tasks;
import com.zentelio.orangewhitelist4.whitelist.Access;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * The join gate: banned players and, while the bypass permission is off, players who are not on
 * the whitelist are refused before they log in. Permissions cannot be read that early, so with
 * the bypass on the name check moves to {@link LoginListener}.
 */
public final class AccessListener implements Listener {

    private final Access access;
    private final Tasks tasks;

    public AccessListener(Access access, Tasks tasks) {
        this.access = access;
        this.tasks = tasks;
    }

    @EventHandler
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        // Another plugin, such as LiteBans, has already refused the player.
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            return;
        }
        if (access.banned(event.getUniqueId())) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, access.banMessage());
            return;
        }
        Settings settings = access.settings();
        if (settings.enabled() && !settings.bypass() && !access.onList(event.getName())) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_WHITELIST, access.kickMessage());
            access.turnAway(event.getName(), event.getUniqueId());
        }
    }

    /** Whoever still got in without being allowed, for example after a reload meanwhile, is removed. */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (access.settings().enabled() && !access.allowed(player)) {
            // Flagged at once so that leaving before the kick shows no quit message either; the
            // kick waits a tick because a player cannot be kicked while joining.
            access.markKicked(player.getUniqueId());
            tasks.next(() -> access.remove(player));
        }
    }

    /** Players the plugin kicked leave without a quit message. */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        if (access.forgetKicked(event.getPlayer().getUniqueId())) {
            event.setQuitMessage(null);
        }
    }
}
