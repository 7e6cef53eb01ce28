// Stand-in for the Bukkit API: only the members that the plug-in calls, written from those calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;

/** A player who is online. */
public interface Player extends CommandSender {

    UUID getUniqueId();

    /** Disconnects the player with this screen. */
    void kickPlayer(String message);
}
