// Stand-in for the Bukkit API: only the members that the plug-in calls, written from those calls.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Runs tasks on the main thread, counted in ticks (20 a second), or off it. */
public interface BukkitScheduler {

    BukkitTask runTask(Plugin plugin, Runnable task);

    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks);

    BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task);
}
