/*
 * Checks Whitelist's name rules and how it loads and imports names.
 */
package com.zentelio.orangewhitelist4.whitelist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WhitelistTest {

    @TempDir
    Path folder;

    @Test
    void namesFollowTheMinecraftRules() {
        // The sixteen-character name is valid and the seventeen-character one is not; .Steve and
        // ~~~a_1 pass while !!!!x, a space, a quote, a hyphen, empty and null fail.
        for (String name : new String[]{"Steve", "a_1", ".Steve", "~~~a_1", "0123456789abcdef"}) {
            assertTrue(Whitelist.valid(name), name);
        }
        for (String name : new String[]{"", "!!!!x", "0123456789abcdefg", "Ste ve", "St\"eve", "Ste-ve", null}) {
            assertFalse(Whitelist.valid(name), name);
        }
    }

    @Test
    void loadSkipsInvalidEntriesKeepsTheFirstSpellingAndImportsOnlyNewNames() throws Exception {
        Path file = folder.resolve("Whitelist.yml");
        // STEVE repeats Steve in another case and is dropped, keeping the first spelling; 1234 is
        // a YAML number kept as text; load returns only the invalid entry.
        Files.writeString(file, "Players:\n  - Steve\n  - STEVE\n  - 1234\n  - \"not a name\"\n");
        Whitelist whitelist = new Whitelist(file);
        assertEquals(List.of("not a name"), whitelist.load());
        assertEquals(List.of("Steve", "1234"), whitelist.names());

        // importAll trims " Alex ", skips null, invalid and already-listed names, returns how many
        // it added and saves them.
        assertEquals(1, whitelist.importAll(Arrays.asList("steve", " Alex ", null, "bad name")));
        Whitelist saved = new Whitelist(file);
        saved.load();
        assertEquals(List.of("Steve", "1234", "Alex"), saved.names());
    }
}
