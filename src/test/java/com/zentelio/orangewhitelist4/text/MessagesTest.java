/*
 * Checks how Messages renders configured text with tags and placeholders.
 */
package com.zentelio.orangewhitelist4.text;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class MessagesTest {

    @Test
    void tagsBecomeCodesInChatAndAreRemovedInPlainText() throws Exception {
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString("Messages:\n  Added: \"<RED>{player} <#ff8800>in <bold><player> ok\"\n");
        Messages messages = new Messages();
        messages.load(config);

        // Tag names ignore case, a hex colour becomes one code per digit, a tag inside the
        // {player} value is left as it is, and <player> is not a placeholder.
        assertEquals("\u00a7cSte<red>ve \u00a7x\u00a7f\u00a7f\u00a78\u00a78\u00a70\u00a70in \u00a7l<player> ok",
                messages.text(Msg.ADDED, Ph.of("player", "Ste<red>ve")));
        // plain drops the tags instead.
        assertEquals("Steve in <player> ok", messages.plain(Msg.ADDED, Ph.of("player", "Steve")));
        // A message missing from the file takes its default.
        assertEquals("Nobody is on the whitelist.", messages.plain(Msg.LIST_EMPTY, Ph.NONE));
    }
}
