// Stand-in for the Bukkit API: only the members that the plug-in calls, written from those calls.
package org.bukkit.configuration;

/** Text that is not a valid configuration. */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
