// Stand-in for the LiteBans plug-in: its console ban command records the ban, prints it and
// refuses that player's later joins with the reason. Enabled by the server stand-in's --litebans.
package standin;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

/** Bans by name, in memory for the run. */
public final class LiteBans extends JavaPlugin implements CommandExecutor, Listener {

    private final Map<String, String> bans = new ConcurrentHashMap<>();

    public static PluginDescriptionFile description() {
        return new PluginDescriptionFile(new ByteArrayInputStream(
                "{name: LiteBans, version: stand-in, main: standin.LiteBans, commands: {ban: {}}}"
                        .getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public void onEnable() {
        getCommand("ban").setExecutor(this);
        getServer().getPluginManager().registerEvents(this, this);
    }

    /** {@code ban <player> [reason ...]} */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sender.sendMessage("Usage: ban <player> [reason]");
            return true;
        }
        String reason = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        // Bans here are only held by name in memory, with no unban, expiry or permission check on
        // the sender, while the real LiteBans also offers unban and temporary bans.
        bans.put(args[0].toLowerCase(Locale.ROOT), reason);
        getLogger().info(args[0] + " was banned by " + sender.getName() + ": " + reason);
        return true;
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        String reason = bans.get(event.getName().toLowerCase(Locale.ROOT));
        if (reason != null) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_BANNED, "You are banned: " + reason);
        }
    }
}
