// Stand-in for the Bukkit API: only the members that the plug-in calls, written from those calls.
package org.bukkit.plugin;

/** A loaded plug-in. */
public interface Plugin {

    String getName();

    boolean isEnabled();
}
