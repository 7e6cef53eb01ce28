package com.zentelio.orangewhitelist4.whitelist;

import com.zentelio.orangewhitelist4.config.Settings;
import com.zentelio.orangewhitelist4.hook.LiteBansHook;
import com.zentelio.orangewhitelist4.text.Messages;
import com.zentelio.orangewhitelist4.util.Logs;

import java.io.IOException;
import java.util.UUID;

/**
 * Executes the configured denial punishment for {@code Mode: BAN}, and lifts
 * bans from OrangeWhitelist's own ban list.
 */
final class Punishments {

    private final Bans bans;
    private final LiteBansHook liteBans = new LiteBansHook();
    private final Logs logs;
    private boolean warnedLiteBans;

    Punishments(Bans bans, Logs logs) {
        this.bans = bans;
        this.logs = logs;
    }

    /**
     * Apply the {@code Mode: BAN} punishment: through LiteBans when that hook is
     * configured and usable, otherwise in OrangeWhitelist's own ban list.
     */
    void ban(Settings settings, Messages messages, String name, UUID uuid) {
        // A missing reason falls back to an empty string, so rendering never sees null.
        String reason = settings.banReason() == null ? "" : settings.banReason();
        if (settings.hook() == Settings.Hook.LITEBANS) {
            // LiteBans is handed the name, not the UUID, so only names that pass Whitelist.valid
            // go to it; other names fall through to Bans.yml.
            if (liteBans.available() && Whitelist.valid(name)) {
                liteBans.ban(name, messages.renderPlain(reason));
                return;
            }
            // The fallback is warned about once per Punishments instance, not on every denial.
            if (!warnedLiteBans) {
                warnedLiteBans = true;
                logs.warn("Kick-Ban-Hooks.Hook is LiteBans but LiteBans is not enabled: OrangeWhitelist's own ban list (Bans.yml) is used.");
            }
        }
        // Also covers the LiteBans fallback: with no UUID the ban is dropped and not logged.
        if (uuid == null) {
            return; // cannot be on Bans.yml (keyed by UUID)
        }
        try {
            // A false result means the UUID was already banned, so repeated denials log nothing.
            if (bans.add(uuid, name)) {
                logs.info(name + " was banned: not on the whitelist (Mode: BAN).");
            }
        } catch (IOException e) {
            logs.error("Could not ban " + name + ": " + e.getMessage());
        }
    }

    boolean pardon(String name) {
        try {
            return bans.lift(name) > 0;
        } catch (IOException e) {
            logs.error("Could not lift the ban of " + name + ": " + e.getMessage());
            return false;
        }
    }
}
