package com.zentelio.orangewhitelist4.util;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Scheduler helper hiding the sync/async distinction. {@link #sync} is for
 * Bukkit API calls from worker threads; {@link #later} runs a deferred call.
 */
public final class Tasks {

    private final Plugin plugin;

    public Tasks(Plugin plugin) {
        this.plugin = plugin;
    }

    /** Run on the main server thread right now if already there, else soon. */
    public void sync(Runnable task) {
        // On the main thread the task runs inline, before this method returns, and not a tick
        // later.
        if (Bukkit.isPrimaryThread()) {
            task.run();
        } else if (plugin.isEnabled()) {
            Bukkit.getScheduler().runTask(plugin, task);
        }
    }

    /** Always run on the next tick; throws once the plugin is disabled. */
    public void next(Runnable task) {
        // Unlike sync, a disabled plugin is an error here, so callers learn the task will never
        // run.
        if (!plugin.isEnabled()) {
            throw new IllegalStateException("OrangeWhitelist is disabled");
        }
        Bukkit.getScheduler().runTask(plugin, task);
    }

    /** Run on the main server thread after {@code ticks}; null if the plugin is off. */
    public BukkitTask later(long ticks, Runnable task) {
        // Callers must null-check the result before cancelling it.
        return plugin.isEnabled() ? Bukkit.getScheduler().runTaskLater(plugin, task, ticks) : null;
    }

    /** Run off the main thread. No-op once disabled. */
    public void async(Runnable task) {
        // Scheduling after disable would throw, so the task is dropped instead.
        if (plugin.isEnabled()) {
            Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
        }
    }
}
