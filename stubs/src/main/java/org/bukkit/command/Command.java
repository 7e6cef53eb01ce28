// Stand-in for the Bukkit API: only the members that the plug-in calls, written from those calls.
package org.bukkit.command;

import java.util.List;

/** A command with its name and aliases. */
public abstract class Command {

    private final String name;
    private final List<String> aliases;

    protected Command(String name, List<String> aliases) {
        this.name = name;
        this.aliases = aliases;
    }

    public String getName() {
        return name;
    }

    public List<String> getAliases() {
        return aliases;
    }
}
