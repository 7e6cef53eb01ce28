// Stand-in for the Bukkit API: only the members that the plug-in calls, written from those calls.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

/** The plug-ins of the server and their listeners. */
public interface PluginManager {

    void registerEvents(Listener listener, Plugin plugin);

    boolean isPluginEnabled(String name);
}
