// Stand-in for a Minecraft server (Bukkit 1.21.4): it loads the plug-ins of plugins/, runs a main
// thread at 20 ticks a second and reads console lines. Not a game server: players are names with
// permissions, and nothing else of the game is there.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/**
 * The server, its plug-in manager, scheduler and console in one. Started with
 * {@code java -jar bukkit-standin-...-server.jar [--litebans]} in the server's folder; tests create
 * it in-process and feed it console lines through {@link #run}.
 */
public final class StandInServer implements Server, PluginManager, BukkitScheduler, ConsoleCommandSender {

    /**
     * Every scheduling call returns this one shared task, unlike Bukkit, which returns a separate
     * task per call with its own id that can be cancelled.
     */
    private static final BukkitTask TASK = new BukkitTask() {
    };

    private final File folder;
    private final PrintStream out;
    private final Logger logger = Logger.getAnonymousLogger();
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, StandInPlayer> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private volatile Thread mainThread;
    private final ScheduledExecutorService main = Executors.newSingleThreadScheduledExecutor(task -> {
        mainThread = new Thread(task, "Server thread");
        return mainThread;
    });
    private final ExecutorService async = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "Server async");
        thread.setDaemon(true);
        return thread;
    });

    public StandInServer(File folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                print((record.getLevel() == Level.INFO ? "" : "[" + record.getLevel() + "] ")
                        + record.getMessage() + (record.getThrown() == null ? "" : " " + record.getThrown()));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(new File("."), System.out);
        if (Arrays.asList(args).contains("--litebans")) {
            server.enable(LiteBans.description(), LiteBans.class.getClassLoader());
        }
        // Jars are enabled in the order the folder lists them, one at a time, with no ordering by
        // depend or softdepend, unlike Bukkit, which loads every plug-in first and orders them by
        // their dependencies.
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            PluginDescriptionFile description;
            try (JarFile file = new JarFile(jar); InputStream in = file.getInputStream(file.getEntry("plugin.yml"))) {
                description = new PluginDescriptionFile(in);
            }
            server.enable(description, new URLClassLoader(new URL[]{jar.toURI().toURL()},
                    StandInServer.class.getClassLoader()));
        }
        server.print("Done. Console: a command, join <name> [permission ...], quit <name>, "
                + "as <name> <command>, tab [as <name>] <command>, stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            server.run(line);
        }
        server.stop();
        System.exit(0);
    }

    /** Creates the plug-in of this description from the loader, and enables it on the main thread. */
    public JavaPlugin enable(PluginDescriptionFile description, ClassLoader loader) throws Exception {
        JavaPlugin.prepare(description, new File(folder, "plugins/" + description.getName()));
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader)
                .getDeclaredConstructor().newInstance();
        plugins.put(description.getName(), plugin);
        for (Map.Entry<String, List<String>> declared : description.getCommands().entrySet()) {
            PluginCommand command = new PluginCommand(declared.getKey(), declared.getValue(), plugin);
            commands.put(declared.getKey().toLowerCase(Locale.ROOT), command);
            declared.getValue().forEach(alias -> commands.put(alias.toLowerCase(Locale.ROOT), command));
        }
        onMain(() -> {
            print("Enabling " + plugin.getName() + " v" + description.getVersion());
            try {
                plugin.setEnabled(true);
            } catch (RuntimeException | LinkageError e) {
                print("Error occurred while enabling " + plugin.getName() + ": " + e);
                plugin.setEnabled(false);
            }
        });
        return plugin;
    }

    /** Disables every plug-in, last enabled first, and ends the threads. */
    public void stop() {
        onMain(() -> {
            List<JavaPlugin> enabled = new ArrayList<>(plugins.values());
            for (int i = enabled.size() - 1; i >= 0; i--) {
                print("Disabling " + enabled.get(i).getName());
                enabled.get(i).setEnabled(false);
            }
        });
        HandlerList.unregisterAll();
        main.shutdownNow();
        async.shutdownNow();
        Bukkit.setServer(null);
    }

    /** Runs one console line on the main thread, then whatever it queued there. */
    public void run(String line) {
        onMain(() -> console(line));
        onMain(() -> { });
    }

    private void onMain(Runnable task) {
        try {
            main.submit(task).get();
        } catch (Exception e) {
            print("Error: " + (e.getCause() != null ? e.getCause() : e));
        }
    }

    private void console(String line) {
        List<String> words = new ArrayList<>(Arrays.asList(line.stripLeading().split(" ", -1)));
        switch (words.get(0)) {
            case "join" -> join(words.get(1), new HashSet<>(words.subList(2, words.size())));
            case "quit" -> {
                StandInPlayer player = online.get(words.get(1).toLowerCase(Locale.ROOT));
                if (player != null) {
                    leave(player);
                }
            }
            case "as" -> dispatchCommand(player(words.get(1)), String.join(" ", words.subList(2, words.size())));
            case "tab" -> {
                CommandSender sender = this;
                if (words.get(1).equals("as")) {
                    sender = player(words.get(2));
                    words = words.subList(3, words.size());
                } else {
                    words = words.subList(1, words.size());
                }
                PluginCommand command = commands.get(words.get(0).toLowerCase(Locale.ROOT));
                if (command == null || command.getTabCompleter() == null) {
                    print("completions:");
                    return;
                }
                List<String> completions = command.getTabCompleter().onTabComplete(sender, command,
                        words.get(0), words.subList(1, words.size()).toArray(new String[0]));
                print("completions: " + String.join(", ", completions));
            }
            default -> dispatchCommand(this, line.trim());
        }
    }

    private StandInPlayer player(String name) {
        StandInPlayer player = online.get(name.toLowerCase(Locale.ROOT));
        if (player == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    /** A player connects: pre-login off the main thread, then login and join on it. */
    private void join(String name, Set<String> permissions) {
        if (online.containsKey(name.toLowerCase(Locale.ROOT))) {
            print(name + " is already online");
            return;
        }
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        AsyncPlayerPreLoginEvent preLogin = new AsyncPlayerPreLoginEvent(name, uuid);
        CompletableFuture.runAsync(() -> HandlerList.call(preLogin), async).join();
        if (preLogin.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            print(name + " could not join: " + strip(preLogin.getKickMessage()));
            return;
        }
        StandInPlayer player = new StandInPlayer(name, uuid, permissions);
        PlayerLoginEvent login = new PlayerLoginEvent(player);
        HandlerList.call(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            print(name + " could not join: " + strip(login.getKickMessage()));
            return;
        }
        online.put(name.toLowerCase(Locale.ROOT), player);
        print(name + " joined the game");
        HandlerList.call(new PlayerJoinEvent(player));
    }

    private void leave(StandInPlayer player) {
        online.remove(player.name.toLowerCase(Locale.ROOT));
        PlayerQuitEvent quit = new PlayerQuitEvent(player, player.name + " left the game");
        HandlerList.call(quit);
        if (quit.getQuitMessage() != null) {
            print(quit.getQuitMessage());
        }
    }

    void print(String line) {
        synchronized (out) {
            out.println(strip(line));
            out.flush();
        }
    }

    private static String strip(String text) {
        return text == null ? "" : text.replaceAll("\u00a7[0-9a-fk-orxA-FK-ORX]", "");
    }

    private Runnable guarded(Plugin plugin, Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                print("Task of " + plugin.getName() + " failed: " + e);
            }
        };
    }

    // Server

    @Override
    public String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    @Override
    public Player getPlayerExact(String name) {
        return online.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            // The result is a copy taken now, unlike Bukkit, whose collection is an unmodifiable
            // view that follows later joins and quits.
            return new ArrayList<>(online.values());
        }
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return this;
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
        if (command == null || command.getExecutor() == null || !command.getPlugin().isEnabled()) {
            sender.sendMessage("Unknown command: " + words[0]);
            return false;
        }
        try {
            // When the executor returns false, nothing more is sent here, unlike Bukkit, which
            // sends the command's usage text from plugin.yml when that text is set.
            return command.getExecutor().onCommand(sender, command, words[0],
                    Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            print("An internal error occurred while performing " + commandLine + ": " + e);
            return false;
        }
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    // PluginManager

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // The plugin argument is ignored, unlike Bukkit, which ties each listener to its plug-in
        // so that disabling the plug-in unregisters it.
        HandlerList.register(listener);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    // BukkitScheduler

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        main.execute(guarded(plugin, task));
        return TASK;
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        main.schedule(guarded(plugin, task), delayTicks * 50, TimeUnit.MILLISECONDS);
        return TASK;
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        async.execute(guarded(plugin, task));
        return TASK;
    }

    // ConsoleCommandSender

    @Override
    public void sendMessage(String message) {
        print(message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public String getName() {
        return "CONSOLE";
    }

    /** A connected player: a name, its UUID and the permissions given at {@code join}. */
    private final class StandInPlayer implements Player {

        private final String name;
        private final UUID uuid;
        private final Set<String> permissions;

        StandInPlayer(String name, UUID uuid, Set<String> permissions) {
            this.name = name;
            this.uuid = uuid;
            this.permissions = permissions;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public void kickPlayer(String message) {
            // A kick goes straight to the quit event here, unlike Bukkit, which first fires a
            // PlayerKickEvent that listeners can cancel.
            if (online.get(name.toLowerCase(Locale.ROOT)) == this) {
                print(name + " was kicked: " + message);
                leave(this);
            }
        }

        @Override
        public void sendMessage(String message) {
            print("[to " + name + "] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            // Only permissions named exactly at join count here, with no operators and no defaults
            // from plugin.yml, unlike Bukkit, where a permission whose default is true is held by
            // every player.
            return permissions.contains(permission);
        }

        @Override
        public String getName() {
            return name;
        }
    }
}
