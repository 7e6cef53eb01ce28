/*
 * Checks ConfigFile's load and set on a temporary Settings.yml. An old-format file is rewritten to
 * the current template with its values carried over and a backup kept. A file written by set
 * counts as already current.
 */
package com.zentelio.orangewhitelist4.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigFileTest {

    /**
     * Uses the old layout: a top-level Whitelist list, the misspelled keys
     * Bypasss-Whitelist-Permission and Autorized-Roles, and %player% placeholders, each of which
     * the upgrade must move or rename.
     */
    private static final String OLD = """
            Plugin-Version: "3.2.1"
            Config-Version: "3.2"
            Whitelist:
              - Steve
              - Alex
            Plugin-Config:
              Enabled-Whitelist: false
              Mode: BAN
            Bypass-Permission:
              Bypasss-Whitelist-Permission: my.bypass
            Discord-Bot:
              Autorized-Roles: [123, 456]
            Messages:
              No-Perms: "<red>You dont have permission to do that"
              Added: "%player% is in!"
            """;

    @TempDir
    Path folder;

    @Test
    void anOldFileBecomesTheCurrentTemplateKeepingItsValues() throws Exception {
        Path file = folder.resolve("Settings.yml");
        Files.writeString(file, OLD);
        List<String> imported = new ArrayList<>();
        ConfigFile config = new ConfigFile(folder, "4.0.0");

        // load passes the old Whitelist names to the callback, which here collects them.
        ConfigFile.Result result = config.load(imported::addAll);

        assertEquals(List.of("Steve", "Alex"), imported);
        assertNotNull(result.backup);
        // The backup keeps the old file unchanged, while Settings.yml becomes the template text
        // with its comments.
        assertEquals(OLD, Files.readString(result.backup));
        String text = Files.readString(file, StandardCharsets.UTF_8);
        assertTrue(text.startsWith("# OrangeWhitelist settings."), "the template's comments stay");
        assertFalse(text.contains("Whitelist:\n") || text.contains("Bypasss") || text.contains("Autorized"));
        YamlConfiguration upgraded = result.config;
        assertEquals("4.0.0", upgraded.getString("Plugin-Version"));
        assertEquals("4.0", upgraded.getString("Config-Version"));
        assertFalse(upgraded.getBoolean("Plugin-Config.Enabled-Whitelist", true));
        assertEquals("BAN", upgraded.getString("Plugin-Config.Mode"));
        // Values follow their renamed keys: Bypasss-Whitelist-Permission to Permission,
        // Autorized-Roles to Authorized-Roles, and %player% to {player}.
        assertEquals("my.bypass", upgraded.getString("Bypass-Permission.Permission"));
        assertEquals(List.of(123, 456), upgraded.getList("Discord-Bot.Authorized-Roles", null));
        assertEquals("{player} is in!", upgraded.getString("Messages.Added"));
        // The old No-Perms text does not survive; the current default takes its place.
        assertEquals(config.defaults().getString("Messages.No-Perms"), upgraded.getString("Messages.No-Perms"));
        // No key is missing or left over compared with the defaults.
        assertEquals(config.defaults().getKeys(true), upgraded.getKeys(true));

        // A second load finds the file current: no backup, no rewrite and no second call of the
        // callback, so imported still holds two names.
        ConfigFile.Result again = config.load(names -> imported.add("called again"));
        assertNull(again.backup);
        assertEquals(text, Files.readString(file, StandardCharsets.UTF_8));
        assertEquals(2, imported.size());
    }

    @Test
    void setWritesOneValueAndAMergeOfItsOwnOutputChangesNothing() throws Exception {
        ConfigFile config = new ConfigFile(folder, "4.0.0");
        config.load(names -> { });
        String created = Files.readString(config.file());
        // Without a file, load writes the template text unchanged.
        assertEquals(config.template(), created);

        config.set("Plugin-Config.Enabled-Whitelist", false);
        config.set("Discord-Bot.Authorized-Roles", List.of("1", "2"));
        String text = Files.readString(config.file());
        YamlConfiguration written = ConfigFile.parse(text);
        assertFalse(written.getBoolean("Plugin-Config.Enabled-Whitelist", true));
        assertEquals(List.of("1", "2"), written.getStringList("Discord-Bot.Authorized-Roles"));
        // Merging the template with the values set reproduces the file exactly, which is why the
        // next load makes no backup.
        assertEquals(text, YamlUpdater.merge(config.template(), written, java.util.Set.of()));
        assertNull(config.load(names -> { }).backup);
    }
}
