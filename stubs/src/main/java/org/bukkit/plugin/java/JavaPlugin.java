// Stand-in for the Bukkit API: only the members that the plug-in calls, written from those calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

/**
 * The base of a plug-in's main class. The host calls {@link #prepare} before it creates one, so
 * that the description, data folder and logger are there from the constructor on.
 */
public abstract class JavaPlugin implements Plugin {

    private static PluginDescriptionFile preparedDescription;
    private static File preparedFolder;

    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final Logger logger;
    private volatile boolean enabled;

    protected JavaPlugin() {
        description = preparedDescription;
        dataFolder = preparedFolder;
        String prefix = "[" + description.getName() + "] ";
        // Like the server's own plug-in loggers: the plug-in's name before every line.
        logger = new Logger(description.getName(), null) {
            @Override
            public void log(LogRecord record) {
                record.setMessage(prefix + record.getMessage());
                super.log(record);
            }
        };
        logger.setParent(Bukkit.getLogger());
    }

    /** Called by the host right before it creates the plug-in of this description. */
    public static synchronized void prepare(PluginDescriptionFile description, File dataFolder) {
        preparedDescription = description;
        preparedFolder = dataFolder;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Called by the host: enabling runs onEnable, disabling onDisable. */
    public final void setEnabled(boolean enable) {
        if (enabled == enable) {
            return;
        }
        enabled = enable;
        if (enable) {
            onEnable();
        } else {
            onDisable();
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    public final PluginDescriptionFile getDescription() {
        return description;
    }

    public final File getDataFolder() {
        return dataFolder;
    }

    public final Logger getLogger() {
        return logger;
    }

    public final Server getServer() {
        return Bukkit.getServer();
    }

    public PluginCommand getCommand(String name) {
        // The name is used as given, without the lower-casing and plug-in-prefixed lookup that
        // Bukkit does.
        PluginCommand command = getServer().getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }
}
