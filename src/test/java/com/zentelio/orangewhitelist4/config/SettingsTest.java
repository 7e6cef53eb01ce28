/*
 * Checks that Settings.from repairs or replaces unusable values instead of failing.
 */
package com.zentelio.orangewhitelist4.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

class SettingsTest {

    @Test
    void unusableValuesFallBackWithAWarning() throws Exception {
        YamlConfiguration config = new YamlConfiguration();
        config.loadFromString("""
                Plugin-Config: {Mode: TEMPBAN}
                Kick-Ban-Hooks: {Hook: " litebans "}
                Permissions: {Reload: "  "}
                Discord-Bot: {Status: " DND ", Activity-Type: 7, Authorized-Roles: [123, " ", "456"], Token: YOUR_TOKEN}
                """);
        Settings settings = Settings.from(config);
        // TEMPBAN falls back to KICK, and the hook name is matched after trimming and without
        // regard to case.
        assertEquals(Settings.Mode.KICK, settings.mode());
        assertEquals(Settings.Hook.LITEBANS, settings.hook());
        // Of all these repairs, only one adds a warning.
        assertEquals(1, settings.warnings().size());
        // A blank permission takes its default; status is trimmed and lowercased; activity type 7
        // becomes 5.
        assertEquals("orangewhitelist.reload", settings.permissions().reload());
        assertEquals("dnd", settings.discord().status());
        assertEquals(5, settings.discord().activityType());
        // The number 123 is kept as text and the blank role is dropped; YOUR_TOKEN leaves the bot
        // unconfigured.
        assertEquals(List.of("123", "456"), settings.discord().authorizedRoles());
        assertFalse(settings.discord().configured());
    }
}
