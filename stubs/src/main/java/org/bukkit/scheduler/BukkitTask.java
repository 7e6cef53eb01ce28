// Stand-in for the Bukkit API: only the members that the plug-in calls, written from those calls.
package org.bukkit.scheduler;

/** A task handed to the scheduler. */
public interface BukkitTask {
}
