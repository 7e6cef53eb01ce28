package com.zentelio.orangewhitelist4.hook;

import org.bukkit.Bukkit;

/** Bans through LiteBans, by running its ban command from the console. */
public final class LiteBansHook {

    /** Whether the LiteBans plugin is there and enabled. */
    public boolean available() {
        return Bukkit.getPluginManager().isPluginEnabled("LiteBans");
    }

    /** Must run on the main thread, like every console command. */
    public void ban(String name, String reason) {
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(), "ban " + name + " " + reason);
    }
}
