package com.zentelio.orangewhitelist4.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Bukkit;

/**
 * Thin logging facade: colored console lines prefixed with the plugin name,
 * and real {@link Logger} calls for warnings and errors.
 */
public final class Logs {

    private final Logger logger;
    private final String prefix;

    public Logs(Logger logger, String pluginName) {
        this.logger = logger;
        // The section sign and colour digit are Bukkit legacy colour codes, so "§6" makes the
        // whole prefix gold on the console.
        this.prefix = "§6[" + pluginName + "] ";
    }

    /** The underlying logger. */
    public Logger logger() {
        return logger;
    }

    public void info(String message) {
        console("§f" + message);
    }

    public void success(String message) {
        console("§a" + message);
    }

    /** A problem the admin should know about, but which is not an exception. */
    public void warn(String message) {
        logger.warning(message);
    }

    public void error(String message) {
        logger.severe(message);
    }

    public void error(String message, Throwable error) {
        logger.log(Level.SEVERE, message, error);
    }

    /**
     * Info and success lines go to the console sender rather than the logger, so the colour codes
     * are rendered there instead of printed raw.
     */
    private void console(String message) {
        try {
            Bukkit.getConsoleSender().sendMessage(prefix + message);
        } catch (RuntimeException noConsoleYet) {
            // Without a console sender, log the message with its color codes stripped.
            logger.info(message.replaceAll("§[0-9a-fk-or]", ""));
        }
    }
}
