// Stand-in for the Bukkit API: only the members that the plug-in calls, written from those calls.
package org.bukkit.event;

/** Holds {@link EventHandler} methods. */
public interface Listener {
}
