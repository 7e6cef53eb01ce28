/*
 * Checks the list of names Access remembers after turning players away.
 */
package com.zentelio.orangewhitelist4.whitelist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zentelio.orangewhitelist4.config.Settings;
import com.zentelio.orangewhitelist4.text.Messages;
import com.zentelio.orangewhitelist4.util.Logs;

import java.nio.file.Path;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AccessTest {

    @TempDir
    Path folder;

    @Test
    void theFiftyMostRecentlyTurnedAwayNamesAreRememberedNewestFirst() throws Exception {
        Whitelist whitelist = new Whitelist(folder.resolve("Whitelist.yml"));
        Access access = new Access(whitelist, new Bans(folder.resolve("Bans.yml")), new Messages(), null,
                new Logs(Logger.getAnonymousLogger(), "OrangeWhitelist"), Settings.from(new YamlConfiguration()));
        // Turns away Player0 to Player50, 51 names, so with room for 50 the oldest, Player0, drops
        // out.
        for (int i = 0; i <= 50; i++) {
            access.turnAway("Player" + i, null);
        }
        // Denying Player5 again moves it to the front rather than adding a copy. Whitelisting
        // Player50 leaves it out of the result: 49 names, Player5, Player49, Player48 down to
        // Player1.
        access.turnAway("Player5", null);
        whitelist.add("Player50");

        List<String> denied = access.recentlyDenied();
        assertEquals(49, denied.size());
        assertEquals(List.of("Player5", "Player49", "Player48"), denied.subList(0, 3));
        assertEquals("Player1", denied.get(48));
    }
}
