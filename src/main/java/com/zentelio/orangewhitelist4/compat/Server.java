/*
 * Reads the server's Bukkit version once, when the class loads, and answers feature checks against
 * it. With no server instance, the version is taken as 99.0, so every atLeast check passes.
 */
package com.zentelio.orangewhitelist4.compat;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;

/**
 * What the running server can do.
 */
public final class Server {
    private static final int[] VERSION = parse(Bukkit.getServer() == null ? "99.0" : Bukkit.getBukkitVersion());

    private Server() {
    }

    /**
     * Parses "1.8.8-R0.1-SNAPSHOT"-style versions into {major, minor, patch}.
     * Anything that cannot be parsed falls back to 1.8.0.
     */
    static int[] parse(String bukkitVersion) {
        int[] version = {1, 8, 0};
        // Anchored at the start, with the patch optional: "1.20-R0.1" gives {1, 20, 0}, and a
        // string with no match keeps the 1.8.0 fallback.
        Matcher matcher = Pattern.compile("^(\\d+)\\.(\\d+)(?:\\.(\\d+))?").matcher(bukkitVersion);
        if (matcher.find()) {
            version[0] = Integer.parseInt(matcher.group(1));
            version[1] = Integer.parseInt(matcher.group(2));
            version[2] = matcher.group(3) == null ? 0 : Integer.parseInt(matcher.group(3));
        }
        return version;
    }

    public static boolean atLeast(int major, int minor) {
        // Majors are compared first and minors only on a tie. On 2.0, atLeast(1, 16) is true
        // because 2 > 1; on 1.8, it is false because 8 < 16.
        return VERSION[0] != major ? VERSION[0] > major : VERSION[1] >= minor;
    }

    /** 1.16+: hex chat codes. */
    public static boolean hexColors() {
        return atLeast(1, 16);
    }

    public static String version() {
        // A zero patch is left out, so {1, 20, 0} prints as "1.20".
        return VERSION[0] + "." + VERSION[1] + (VERSION[2] > 0 ? "." + VERSION[2] : "");
    }
}
