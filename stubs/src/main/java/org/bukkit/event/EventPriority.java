// Stand-in for the Bukkit API: only the members that the plug-in calls, written from those calls.
package org.bukkit.event;

/** The order listeners run in, first to last. */
public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
