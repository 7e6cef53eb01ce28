// Stand-in for the Bukkit API: only the members that the plug-in calls, written from those calls.
package org.bukkit.command;

/** The server console. */
public interface ConsoleCommandSender extends CommandSender {
}
