// Stand-in for the Bukkit API: only the members that the plug-in calls, written from those calls.
package org.bukkit.event;

/** Something that happened on the server, handed to the listeners. */
public abstract class Event {
}
