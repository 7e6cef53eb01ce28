package com.zentelio.orangewhitelist4.text;

/**
 * Every message the plugin sends, with its path in Settings.yml and the text used when the
 * file lacks it. The defaults match the bundled Settings.yml.
 */
public enum Msg {

    NO_PERMS("No-Perms", "<red>You don't have permission to do that."),
    NO_ARGS("No-Args", "<red>Usage: /owl <enable|disable|add|remove|list|reload> [player]"),
    WRITE_FAILED("Write-Failed", "<red>{file} could not be read or written; the console has the details."),
    RELOAD("Reload", "<green>OrangeWhitelist reloaded."),
    W_ON("Whitelist-On", "<green>The whitelist is now ON."),
    W_OFF("Whitelist-Off", "<red>The whitelist is now OFF."),
    ADDED("Added", "<green>{player} was added to the whitelist."),
    REMOVED("Removed", "<red>{player} was removed from the whitelist."),
    ALREADY_WHITELISTED("Already-Whitelisted", "<yellow>{player} is already on the whitelist."),
    NO_WHITELISTED_PLAYER("No-Whitelisted-Player", "<yellow>{player} is not on the whitelist."),
    CANT_REMOVE("Cant-Remove", "<red>{player} cannot be removed from the whitelist."),
    INVALID_NAME("Invalid-Name", "<red>{player} is not a valid player name."),
    LIST("List", "<gold>Whitelisted players ({count}): <white>{players}"),
    LIST_EMPTY("List-Empty", "<yellow>Nobody is on the whitelist."),
    KICK_MESSAGE("Kick-Message", "<red>You are not on the whitelist of this server."),
    UPDATE_AVAILABLE("Update-Available", "<gold>OrangeWhitelist {version} is available (this server runs {current}).");

    private final String path;
    private final String fallback;

    Msg(String key, String fallback) {
        this.path = "Messages." + key;
        this.fallback = fallback;
    }

    /** Where the message sits in Settings.yml. */
    public String path() {
        return path;
    }

    /** The text used when Settings.yml has none. */
    public String fallback() {
        return fallback;
    }
}
