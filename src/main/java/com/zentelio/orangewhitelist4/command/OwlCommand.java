/*
 * Handles the plugin's admin command and its tab completion. The first argument picks one of six
 * subcommands. A permission check maps it to a configured node, and the action then goes to the
 * plugin (enable, disable, add, remove, reload) or is answered here (list). Command handling and
 * completion share the same check, which reads the current Settings from the plugin on every call,
 * so newly loaded permission nodes apply without rebuilding this object.
 */
package com.zentelio.orangewhitelist4.command;

import com.zentelio.orangewhitelist4.OrangeWhitelist;
import com.zentelio.orangewhitelist4.config.Settings;
import com.zentelio.orangewhitelist4.text.Messages;
import com.zentelio.orangewhitelist4.text.Msg;
import com.zentelio.orangewhitelist4.text.Ph;
import com.zentelio.orangewhitelist4.whitelist.Whitelist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public final class OwlCommand implements CommandExecutor, TabCompleter {

    /**
     * The order here is the order in which completion suggests subcommands; contains() is
     * case-sensitive, which is why the input is lowercased first.
     */
    private static final List<String> SUBCOMMANDS = Arrays.asList("enable", "disable", "add", "remove", "list", "reload");

    private final OrangeWhitelist plugin;

    public OwlCommand(OrangeWhitelist plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Messages messages = plugin.messages();
        // No arguments becomes "", which is not in the list and so gets NO_ARGS; Locale.ROOT makes
        // "ADD" match "add" whatever the server locale.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);

        // Unknown subcommands are rejected before the permission check, so they get NO_ARGS rather
        // than NO_PERMS.
        if (!SUBCOMMANDS.contains(sub)) {
            messages.send(sender, Msg.NO_ARGS);
            return true;
        }
        if (!permitted(sender, sub, plugin.settings())) {
            messages.send(sender, Msg.NO_PERMS);
            return true;
        }

        switch (sub) {
            case "enable":
            case "disable":
                plugin.setEnabled(sub.equals("enable"), sender);
                break;
            case "add":
            case "remove":
                // Exactly one name is required: "add Steve extra" gets NO_ARGS, and the name is
                // passed on with its case as typed.
                if (args.length != 2) {
                    messages.send(sender, Msg.NO_ARGS);
                } else if (sub.equals("add")) {
                    plugin.add(args[1], sender);
                } else {
                    plugin.remove(args[1], sender);
                }
                break;
            case "list":
                List<String> names = plugin.whitelist().names();
                if (names.isEmpty()) {
                    messages.send(sender, Msg.LIST_EMPTY);
                } else {
                    // Names are joined with a comma and a space, so a whitelist of A and B is sent
                    // as count 2 and players "A, B".
                    messages.send(sender, Msg.LIST,
                            Ph.of("count", names.size(), "players", String.join(", ", names)));
                }
                break;
            // Only "reload" can reach this branch, because the contains check leaves six values
            // and the other five have their own cases.
            default:
                plugin.reload(sender);
        }
        // Returning true even on errors stops Bukkit from printing the command's usage text; all
        // feedback goes through messages.
        return true;
    }

    /**
     * Maps enable and disable to the enable-disable node and reload to the reload node; add,
     * remove and list all fall to the add-remove node. Holding the "all" node grants every
     * subcommand.
     */
    private static boolean permitted(CommandSender sender, String sub, Settings settings) {
        Settings.Permissions p = settings.permissions();
        String permission;
        switch (sub) {
            case "enable":
            case "disable":
                permission = p.enableDisable();
                break;
            case "reload":
                permission = p.reload();
                break;
            default:
                permission = p.addRemove();
        }
        return sender.hasPermission(permission) || sender.hasPermission(p.all());
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        Settings settings = plugin.settings();
        if (args.length == 1) {
            List<String> allowed = new ArrayList<>();
            for (String sub : SUBCOMMANDS) {
                if (permitted(sender, sub, settings)) {
                    allowed.add(sub);
                }
            }
            return matching(allowed, args[0]);
        }
        // Name completion for both add and remove is gated on the add-remove node, the same node
        // that permitted() uses for "add".
        if (args.length == 2 && permitted(sender, "add", settings)) {
            String sub = args[0].toLowerCase(Locale.ROOT);
            Whitelist whitelist = plugin.whitelist();
            if (sub.equals("remove")) {
                return matching(whitelist.names(), args[1]);
            }
            if (sub.equals("add")) {
                // Recently-denied names first, then anyone online who is not whitelisted yet.
                Set<String> names = new LinkedHashSet<>(plugin.access().recentlyDenied());
                // The set keeps insertion order and drops duplicates, so an online player who was
                // also recently denied appears once, in the denied position.
                for (Player player : Bukkit.getOnlinePlayers()) {
                    if (!whitelist.contains(player.getName())) {
                        names.add(player.getName());
                    }
                }
                return matching(new ArrayList<>(names), args[1]);
            }
        }
        // An empty list rather than null, since null makes Bukkit fall back to suggesting online
        // player names.
        return Collections.emptyList();
    }

    /**
     * A case-insensitive prefix filter that keeps each option's own case and order. Typing "st"
     * keeps "Steve" and "STAN", and an empty string keeps everything.
     */
    private static List<String> matching(List<String> options, String typed) {
        String prefix = typed.toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                out.add(option);
            }
        }
        return out;
    }
}
