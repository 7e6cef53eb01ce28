/*
 * Carries out the Discord /whitelist actions on the Minecraft plugin and gives back the texts to
 * answer with. change() hands the work to the plugin's task runner and returns a future completed
 * with the message, or with null when the action did not succeed or threw. The other methods read
 * whitelist names, build add and remove suggestions and pass messages, logger and version through
 * from the plugin.
 */
package com.zentelio.orangewhitelist4.discord;

import com.zentelio.orangewhitelist4.OrangeWhitelist;
import com.zentelio.orangewhitelist4.text.Msg;
import com.zentelio.orangewhitelist4.text.Ph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/** Takes the actions of the command on the Minecraft server, with the languages of the plugin. */
final class PluginBackend implements DiscordBot.Backend {

    private final OrangeWhitelist plugin;

    PluginBackend(OrangeWhitelist plugin) {
        this.plugin = plugin;
    }

    @Override
    public CompletableFuture<String> change(String subcommand, String player, String by) {
        CompletableFuture<String> result = new CompletableFuture<>();
        // The caller only gets the future; the work runs later, when the plugin's task runner
        // takes it.
        plugin.tasks().next(() -> {
            try {
                result.complete(apply(subcommand, player, by));
            } catch (RuntimeException e) {
                plugin.logs().error("Discord /whitelist " + subcommand + " failed", e);
                // Null, like a refused action, tells the caller the server could not do it.
                result.complete(null);
            }
        });
        return result;
    }

    private String apply(String subcommand, String player, String by) {
        switch (subcommand) {
            case "enable":
            case "disable": {
                boolean on = subcommand.equals("enable");
                // Only a DONE outcome gets a confirmation text; any other outcome yields null.
                return plugin.switchWhitelist(on, by) == OrangeWhitelist.Outcome.DONE
                        ? message(on ? Msg.W_ON : Msg.W_OFF, Ph.NONE) : null;
            }
            case "add":
                return reply(OrangeWhitelist.messageFor(plugin.addPlayer(player, by), Msg.ADDED), player);
            case "remove":
                return reply(OrangeWhitelist.messageFor(plugin.removePlayer(player, by), Msg.REMOVED), player);
        }
        // An unknown subcommand yields null, the same as a failure.
        return null;
    }

    private String reply(Msg msg, String player) {
        // The player name is escaped before it goes into the message text.
        return msg == null ? null : message(msg, Ph.of("player", DiscordBot.escape(player)));
    }

    @Override
    public List<String> names() {
        return plugin.whitelist().names();
    }

    @Override
    public List<String> suggestions(String subcommand) {
        if ("remove".equals(subcommand)) {
            return plugin.whitelist().names();
        }
        if (!"add".equals(subcommand)) {
            return Collections.emptyList();
        }
        // Recently denied players first, then online players not yet on the whitelist.
        Set<String> names = new LinkedHashSet<>(plugin.access().recentlyDenied());
        try {
            for (Player online : Bukkit.getOnlinePlayers()) {
                if (!plugin.whitelist().contains(online.getName())) {
                    names.add(online.getName());
                }
            }
        } catch (RuntimeException ignored) {
            // online players cannot be read now: suggest only the denied ones
        }
        return new ArrayList<>(names);
    }

    @Override
    public String message(Msg msg, Ph ph) {
        return plugin.messages().plain(msg, ph);
    }

    @Override
    public Logger logger() {
        return plugin.getLogger();
    }

    @Override
    public String version() {
        return plugin.getDescription().getVersion();
    }
}
