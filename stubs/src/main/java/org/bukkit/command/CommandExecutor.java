// Stand-in for the Bukkit API: only the members that the plug-in calls, written from those calls.
package org.bukkit.command;

/** Runs a command. */
public interface CommandExecutor {

    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
