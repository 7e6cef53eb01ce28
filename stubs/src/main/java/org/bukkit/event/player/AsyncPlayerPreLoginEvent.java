// Stand-in for the Bukkit API: only the members that the plug-in calls, written from those calls.
package org.bukkit.event.player;

import java.util.UUID;

import org.bukkit.event.Event;

/** A player connects, before the server creates them; called off the main thread. */
public class AsyncPlayerPreLoginEvent extends Event {

    /** Whether the connection may go on. */
    public enum Result {
        ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER
    }

    private final String name;
    private final UUID uuid;
    private Result result = Result.ALLOWED;
    private String kickMessage = "";

    public AsyncPlayerPreLoginEvent(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public Result getLoginResult() {
        return result;
    }

    public String getKickMessage() {
        return kickMessage;
    }

    public void disallow(Result result, String message) {
        this.result = result;
        this.kickMessage = message;
    }
}
