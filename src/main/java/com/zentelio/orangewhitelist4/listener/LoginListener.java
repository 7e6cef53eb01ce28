package com.zentelio.orangewhitelist4.listener;

import com.zentelio.orangewhitelist4.config.Settings;
import com.zentelio.orangewhitelist4.whitelist.Access;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerLoginEvent;

/**
 * The whitelist check while the bypass permission is on: at login the player exists, so their
 * permissions can be read. Registered only while Bypass-Permission is enabled.
 */
public final class LoginListener implements Listener {

    private final Access access;

    public LoginListener(Access access) {
        this.access = access;
    }

    @EventHandler
    public void onLogin(PlayerLoginEvent event) {
        Player player = event.getPlayer();
        Settings settings = access.settings();
        if (settings.enabled() && !access.allowed(player)) {
            event.disallow(PlayerLoginEvent.Result.KICK_WHITELIST, access.kickMessage());
            access.turnAway(player.getName(), player.getUniqueId());
        }
    }
}
