/*
 * Connects a bot to Discord's gateway and serves one /whitelist slash command whose subcommands
 * enable, disable, add to, remove from or list the server whitelist through a Backend. start
 * builds a scheduler, a four-thread worker pool, a Rest client and a Gateway. The first READY
 * after each start records the application id, then reads the owners and registers the command on
 * a worker. Each INTERACTION_CREATE also goes to the workers, which check the caller's roles or
 * ownership and answer autocomplete directly. Changes are deferred, and the backend's future
 * finishes them with a webhook follow-up. start, update and stop are synchronized, and fields that
 * worker threads read are volatile.
 */
package com.zentelio.orangewhitelist4.discord;

import com.zentelio.orangewhitelist4.OrangeWhitelist;
import com.zentelio.orangewhitelist4.config.Settings;
import com.zentelio.orangewhitelist4.text.Msg;
import com.zentelio.orangewhitelist4.text.Ph;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Runs the optional Discord slash command behind the plugin's thin
 * Bukkit backend. */
public final class DiscordBot {

    // Ephemeral replies keep the server whitelist private to whoever ran the
    // command.
    private static final int EPHEMERAL = 64;

    // Discord limits: 25 autocomplete choices, 2,000 message characters.
    private static final int MAX_CHOICES = 25;

    /**
     * Used by fit: longer text is cut to 1,997 characters plus "...", exactly 2,000.
     */
    private static final int MAX_CONTENT = 2000;

    private final Backend backend;
    private final URI gatewayUrl;
    private final String api;
    private final Logger logger;

    /**
     * Replaced on every start and update and read without the lock by workers in register and
     * allowed, so an interaction sees the latest reload.
     */
    private volatile Settings.Discord settings;
    private volatile Language language = Language.ENGLISH;
    /**
     * Empty until setUp reads the application, so until then only Authorized-Roles grant access.
     * start does not reset it.
     */
    private volatile Set<String> owners = Collections.emptySet();
    // The snowflake slash commands are registered under, read from READY.
    private volatile String applicationId;
    /**
     * Cleared by each start and set by the first READY, so a READY after a reconnect does not run
     * setUp again. update also checks it, so the command is not registered before applicationId is
     * known.
     */
    private final AtomicBoolean setUp = new AtomicBoolean();
    /**
     * Set from the gateway's refused callback. It makes the next update reconnect even when the
     * connection settings are unchanged.
     */
    private volatile boolean refused;

    private ScheduledExecutorService scheduler;
    /**
     * Volatile because submit reads it from gateway and worker threads while stop may null it.
     */
    private volatile ThreadPoolExecutor workers;
    private Gateway gateway;
    private volatile Rest rest;

    public DiscordBot(OrangeWhitelist plugin) {
        // The system properties point the bot at another Discord, such as a stand-in for tests.
        this(new PluginBackend(plugin),
                URI.create(System.getProperty("orangewhitelist.discord.gateway", Gateway.DISCORD_GATEWAY.toString())),
                System.getProperty("orangewhitelist.discord.api", Rest.DISCORD_API));
    }

    DiscordBot(Backend backend, URI gatewayUrl, String api) {
        this.backend = backend;
        this.gatewayUrl = gatewayUrl;
        this.api = api;
        this.logger = backend.logger();
    }

    /// Connects the bot when it is enabled, configured and not already running.
    public synchronized void start(Settings.Discord discord) {
        settings = discord;
        // settings is stored before this check, so a later update compares against it even when
        // the bot stayed off.
        if (!discord.enabled() || gateway != null) {
            return;
        }
        if (!discord.configured()) {
            logger.warning("Discord-Bot.Enabled is true but Discord-Bot.Token is not set: "
                    + "the Discord bot stays off.");
            return;
        }
        if (!Language.known(discord.language())) {
            logger.warning("Discord-Bot.Language '" + discord.language() + "' is not "
                    + "English, Español, Français or 中文: English is used.");
        }
        language = Language.of(discord.language());
        refused = false;
        String userAgent = "DiscordBot (https://plugin.example/resources/, " + backend.version() + ")";

        // A fresh scheduler and pool on every start, because stop shuts the old ones down with
        // shutdownNow.
        scheduler = Executors.newSingleThreadScheduledExecutor(threads("OrangeWhitelist-Discord"));
        // Core and maximum size are both 4 and the queue is unbounded, so the pool never grows
        // past four threads. Extra tasks wait in the queue.
        workers = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(/* unbounded */),
                threads("OrangeWhitelist-Discord-worker"));
        // Idle workers end after 30 seconds.
        workers.allowCoreThreadTimeOut(true);
        rest = new Rest(api, discord.token(), userAgent);
        // Reset so the first READY of this connection runs setUp.
        setUp.set(false);
        gateway = new Gateway(gatewayUrl, discord.token(), presence(discord),
                new Events(), scheduler, logger, userAgent);
        gateway.start();
        logger.info("Connecting the Discord bot...");
    }

    /// Config reload. Reconnects only when the connection settings changed or
    /// Discord refused the last connection.
    public synchronized void update(Settings.Discord discord) {
        Settings.Discord previous = settings;
        // Full restart when there is no previous config, the connection settings differ, or
        // Discord refused the last connection. start then returns early if the new settings
        // disable the bot.
        if (previous == null || !discord.sameConnection(previous) || refused) {
            stop();
            start(discord);
            return;
        }
        // Otherwise the running gateway is kept and only the settings are swapped.
        settings = discord;
        // Whether Authorized-Roles is empty decides the command's default
        // permissions, so the command is registered again.
        if (gateway != null && setUp.get()
                && previous.authorizedRoles().isEmpty() != discord.authorizedRoles().isEmpty()) {
            // Runs on a worker, outside this lock. register reads settings again, so it uses the
            // new role list.
            submit(this::register);
        }
    }

    public synchronized void stop() {
        // Each part is null-checked, so stop may be called twice or before any start. Once workers
        // is null, submit drops new tasks.
        if (gateway != null) {
            gateway.stop();
        }
        if (scheduler != null) {
            // shutdownNow interrupts running tasks, and queued interactions are discarded
            // unanswered.
            scheduler.shutdownNow();
        }
        if (workers != null) {
            workers.shutdownNow();
        }
        gateway = null;
        scheduler = null;
        workers = null;
    }

    // region gateway

    private final class Events implements Gateway.Events {

        @Override
        public void ready(Map<String, Object> ready) {
            Map<String, Object> user = Json.asObject(ready.get("user"));
            String id = Json.asString(Json.asObject(ready.get("application")).get("id"));
            // The application object's id is preferred. When it is missing, the bot user's id is
            // used.
            applicationId = id != null ? id : Json.asString(user.get("id"));
            // getAndSet makes only the first READY since start log the greeting and submit setUp.
            if (!setUp.getAndSet(true)) {
                logger.info("Discord bot online as " + Json.asString(user.get("username"))
                        + ".");
                submit(DiscordBot.this::setUp);
            }
        }

        @Override
        public void dispatch(String event, Map<String, Object> data) {
            // Every other gateway event is ignored.
            if (event.equals("INTERACTION_CREATE")) {
                // A slow answer must never stall the gateway that delivered it.
                submit(() -> interaction(data));
            }
        }

        @Override
        public void refused(int code, String problem) {
            // Written on the gateway's thread and read by update during a reload.
            refused = true;
            logger.severe(problem + " The Discord bot stays off until /owl reload or a restart.");
        }

        @Override
        public void recovered() {
            logger.info("Discord bot connected again.");
        }
    }

    /**
     * Lets task bodies throw IOException, which submit turns into a warning.
     */
    private interface Task {
        void run() throws IOException;
    }

    private void submit(Task task) {
        // A local copy, so a stop that nulls the field between the check and execute cannot cause
        // a NullPointerException.
        ExecutorService pool = workers;
        if (pool == null) {
            return;
        }
        try {
            // IOException is logged with its message only, and RuntimeException with its stack
            // trace.
            pool.execute(() -> {
                try {
                    task.run();
                } catch (IOException error) {
                    logger.warning("Discord could not be reached: " + error.getMessage());
                } catch (RuntimeException error) {
                    logger.log(Level.WARNING, "Discord bot error", error);
                }
            });
        } catch (RejectedExecutionException shuttingDown) {
            // The pool is shutting down: the task is dropped.
        }
    }

    // endregion
    // region commands

    private void setUp() throws IOException {
        // Reads the bot's own application to learn who owns it.
        Rest.Response application = rest.get("/applications/@me");
        if (application.ok()) {
            // On failure owners keeps whatever it already held, which is empty on the first start.
            owners = owners(Json.asObject(application.json()));
        } else {
            logger.warning("Could not read the bot's application from Discord ("
                    + application.problem() + "): only the roles in Discord-Bot.Authorized-Roles "
                    + "can use /whitelist.");
        }
        register();
    }

    /// Registers /whitelist unless Discord already has a command with the same
    /// signature. The comparison goes over a curated signature rather than the
    /// raw command, because Discord echoes back fields this class never set.
    private void register() throws IOException {
        // default_member_permissions depends on whether Authorized-Roles is empty, so the command
        // is rebuilt from the current settings each time.
        Map<String, Object> command = command(language, settings.authorizedRoles().isEmpty());
        String commands = "/applications/" + applicationId + "/commands";
        Rest.Response existing = rest.get(commands);
        // If the listing fails, the command is posted without comparing.
        if (existing.ok()) {
            String wanted = signature(command);
            for (Object registered : Json.asArray(existing.json())) {
                if (wanted.equals(signature(registered))) {
                    return;
                }
            }
        }
        Rest.Response posted = rest.post(commands, command);
        if (posted.ok()) {
            logger.info("Discord command /whitelist registered (Discord can take a minute "
                    + "to show it).");
        } else {
            logger.warning("Could not register the Discord command /whitelist: " + posted.problem());
        }
    }

    /// Only what someone can change or what Discord shows: two commands that
    /// agree here are the same command.
    static String signature(Object command) {
        // Numbers go through asLong, so an Integer built here and a number read back from JSON
        // compare equal. A missing type counts as 1. integration_types is left out, so a
        // difference there alone does not cause a new registration.
        Map<String, Object> c = Json.asObject(command);
        List<Object> contexts = new ArrayList<>();
        for (Object context : Json.asArray(c.get("contexts"))) {
            contexts.add(Json.asLong(context, -1));
        }
        return Json.write(Json.object(
                "name", c.get("name"),
                "type", Json.asLong(c.get("type"), 1),
                "description", c.get("description"),
                "default_member_permissions", c.get("default_member_permissions"),
                "contexts", contexts,
                "options", optionSignatures(c.get("options"))));
    }

    /**
     * Recurses into nested options, so a subcommand's player option is compared too. required and
     * autocomplete go through Json.asBoolean, so both sides are normalised the same way.
     */
    private static List<Object> optionSignatures(Object options) {
        List<Object> out = new ArrayList<>();
        for (Object option : Json.asArray(options)) {
            Map<String, Object> o = Json.asObject(option);
            out.add(Json.object(
                    "type", Json.asLong(o.get("type"), 0),
                    "name", o.get("name"),
                    "description", o.get("description"),
                    "required", Json.asBoolean(o.get("required")),
                    "autocomplete", Json.asBoolean(o.get("autocomplete")),
                    "options", optionSignatures(o.get("options"))));
        }
        return out;
    }

    /// The application's owner, or the owner and accepted members of its team.
    static Set<String> owners(Map<String, Object> application) {
        // With a team, the set holds the team owner plus each member whose membership_state is 2.
        // Without one, it holds only the application's owner.
        Set<String> ids = new HashSet<>();
        Map<String, Object> team = Json.asObject(application.get("team"));
        if (!team.isEmpty()) {
            String owner = Json.asString(team.get("owner_user_id"));
            if (owner != null) {
                ids.add(owner);
            }
            for (Object member : Json.asArray(team.get("members"))) {
                Map<String, Object> m = Json.asObject(member);
                // State 2 is an accepted team membership.
                if (Json.asLong(m.get("membership_state"), 0) == 2) {
                    String id = Json.asString(Json.asObject(m.get("user")).get("id"));
                    if (id != null) {
                        ids.add(id);
                    }
                }
            }
        } else {
            // An application without a team has a single owner object.
            String owner = Json.asString(Json.asObject(application.get("owner")).get("id"));
            if (owner != null) {
                ids.add(owner);
            }
        }
        // Read-only; the owners field is always replaced as a whole.
        return Collections.unmodifiableSet(ids);
    }

    /// The whole command as Discord wants it.
    static Map<String, Object> command(Language language, boolean ownersOnly) {
        // Option type 3 is a string. add and remove share this same map.
        Map<String, Object> player = Json.object(
                "type", 3, "name", "player", "description", language.player,
                "required", true, "autocomplete", true);
        // Five subcommands in this order; only add and remove take the player option.
        List<Object> options = Arrays.asList(
                subcommand("enable", language.enable, null),
                subcommand("disable", language.disable, null),
                subcommand("add", language.add, player),
                subcommand("remove", language.remove, player),
                subcommand("list", language.list, null));
        return Json.object(
                "name", "whitelist",
                "type", 1,
                "description", language.command,
                "options", options,
                // Without Authorized-Roles the command is shown by default only
                // to members with the Manage Server permission (32).
                "default_member_permissions", ownersOnly ? "32" : null,
                // Guild context and guild install only.
                "contexts", Collections.singletonList(0),
                "integration_types", Collections.singletonList(0));
    }

    private static Map<String, Object> subcommand(String name, String description,
            Map<String, Object> player) {
        Map<String, Object> subcommand = Json.object(
                "type", 1, "name", name, "description", description);
        if (player != null) {
            // Only subcommands that take a player get an options list, so enable, disable and list
            // have none.
            subcommand.put("options", Collections.singletonList(player));
        }
        return subcommand;
    }

    // endregion
    // region interactions

    private void interaction(Map<String, Object> interaction) throws IOException {
        long type = Json.asLong(interaction.get("type"), 0);
        Map<String, Object> data = Json.asObject(interaction.get("data"));
        String id = Json.asString(interaction.get("id"));
        String token = Json.asString(interaction.get("token"));
        // Interactions without an id or token, or for another command, are dropped without any
        // reply.
        if (id == null || token == null || !"whitelist".equals(Json.asString(data.get("name")))) {
            return;
        }

        List<Object> outer = Json.asArray(data.get("options"));
        Map<String, Object> subcommand = outer.isEmpty()
                ? Collections.emptyMap() : Json.asObject(outer.get(0));
        // String.valueOf turns a missing name into "null". That reaches the default branch of the
        // switch below instead of throwing on a null switch value.
        String action = String.valueOf(Json.asString(subcommand.get("name")));
        String player = null;
        // If several options are named player, the last one wins.
        for (Object nested : Json.asArray(subcommand.get("options"))) {
            Map<String, Object> option = Json.asObject(nested);
            if ("player".equals(Json.asString(option.get("name")))) {
                player = Json.asString(option.get("value"));
            }
        }

        // Read once per interaction, so every line of an answer comes from the
        // same table.
        Language language = this.language;
        // Computed before the type branch, so autocomplete also offers names only to allowed
        // callers. Others get an empty choice list.
        boolean allowed = allowed(interaction);

        if (type == 4L) { // APPLICATION_COMMAND_AUTOCOMPLETE
            List<Object> choices = new ArrayList<>();
            if (allowed) {
                for (String name : suggestions(action, player)) {
                    choices.add(Json.object("name", name, "value", name));
                }
            }
            answer(id, token, Json.object("type", 8 /* AUTOCOMPLETE_RESULT */,
                    "data", Json.object("choices", choices)));
            return;
        }
        if (type != 2L) { // APPLICATION_COMMAND
            return;
        }
        // A command used outside a guild, such as in a direct message, only gets the server-only
        // notice.
        if (Json.asString(interaction.get("guild_id")) == null) {
            reply(id, token, language.serverOnly);
            return;
        }
        if (!allowed) {
            reply(id, token, language.noPermission);
            return;
        }
        switch (action) {
            case "list" -> {
                reply(id, token, listText(language));
                return;
            }
            case "add", "remove" -> {
                // A missing or blank player is answered at once with the plugin's no-arguments
                // message, and no change is made.
                if (player == null || player.trim().isEmpty()) {
                    reply(id, token, backend.message(Msg.NO_ARGS, Ph.NONE));
                    return;
                }
                player = player.trim();
            }
            case "enable", "disable" -> {
            }
            // An unknown subcommand gets no reply.
            default -> {
                return;
            }
        }

        // Defer the reply; the result follows as a webhook message.
        if (!answer(id, token, Json.object("type", 5 /* DEFERRED_CHANNEL_MESSAGE */))) {
            return;
        }
        CompletableFuture<String> result;
        try {
            // A synchronous failure becomes a failed future, so it reaches the same follow-up path
            // as an asynchronous one.
            result = backend.change(action, player, "Discord user " + username(interaction));
        } catch (RuntimeException error) {
            result = new CompletableFuture<>();
            result.completeExceptionally(error);
        }
        // whenComplete may run on whatever thread finishes the future, so the follow-up is moved
        // onto a worker. If the pool has stopped, it is dropped. An error gives unavailable, and a
        // null message gives failed.
        result.whenComplete((message, error) -> submit(() -> followUp(token,
                error != null ? language.unavailable : (message != null ? message : language.failed))));
    }

    /**
     * Allowed when the member holds any configured role, for example roles ["456", "123"] against
     * Authorized-Roles ["123"]. Outside a guild, or without member data, the answer is always
     * false.
     */
    private boolean allowed(Map<String, Object> interaction) {
        Map<String, Object> member = Json.asObject(interaction.get("member"));
        if (Json.asString(interaction.get("guild_id")) == null || member.isEmpty()) {
            return false;
        }
        for (String role : settings.authorizedRoles()) {
            for (Object held : Json.asArray(member.get("roles"))) {
                if (role.equals(Json.asString(held))) {
                    return true;
                }
            }
        }
        // Otherwise only the application's owners may use the command.
        String user = Json.asString(Json.asObject(member.get("user")).get("id"));
        return user != null && owners.contains(user);
    }

    /**
     * Builds "name (id)" for the backend's actor text. A missing username shows as "?", and a
     * missing id as "null".
     */
    private static String username(Map<String, Object> interaction) {
        Map<String, Object> user = Json.asObject(Json.asObject(interaction.get("member")).get("user"));
        String name = Json.asString(user.get("username"));
        return (name != null ? name : "?") + " (" + Json.asString(user.get("id")) + ")";
    }

    private List<String> suggestions(String action, String typed) {
        // A case-insensitive prefix match: typing " St" becomes "st" and matches "Steve", "steve"
        // and "Stan".
        String filter = typed == null ? "" : typed.trim().toLowerCase(Locale.ROOT);
        List<String> out = new ArrayList<>();
        // Names that differ only in case are offered once.
        Set<String> seen = new HashSet<>();
        for (String name : backend.suggestions(action)) {
            // In the example, "steve" is skipped after "Steve", so the choices are Steve and Stan.
            if (name.toLowerCase(Locale.ROOT).startsWith(filter)
                    && seen.add(name.toLowerCase(Locale.ROOT))) {
                out.add(name);
            }
            // Checked after each addition, so at most 25 choices are returned.
            if (out.size() == MAX_CHOICES) {
                break;
            }
        }
        return out;
    }

    /**
     * Joins escaped names with ", " up to about 1,700 characters and adds language.more for the
     * rest. For example, 300 names with 120 shown gives more with 180.
     */
    private String listText(Language language) {
        List<String> names = backend.names();
        if (names.isEmpty()) {
            return backend.message(Msg.LIST_EMPTY, Ph.NONE);
        }
        // Room left under the content limit for the rest of the sentence.
        StringBuilder players = new StringBuilder();
        int shown = 0;
        for (String name : names) {
            String escaped = escape(name);
            // The loop breaks at the first name that does not fit, so every name after it is
            // counted as not shown, even shorter ones.
            if (players.length() + escaped.length() > 1700) {
                break;
            }
            // The separator goes before every name except the first.
            if (shown++ > 0) {
                players.append(", ");
            }
            players.append(escaped);
        }
        if (shown < names.size()) {
            players.append(' ').append(String.format(language.more, names.size() - shown));
        }
        return backend.message(Msg.LIST, Ph.of("count", names.size(), "players", players.toString()));
    }

    /**
     * The reply is ephemeral, and an empty parse list stops any mention in the text from pinging
     * someone.
     */
    private void reply(String id, String token, String text) throws IOException {
        answer(id, token, Json.object("type", 4 /* CHANNEL_MESSAGE_WITH_SOURCE */,
                "data", Json.object("content", fit(text),
                        "flags", EPHEMERAL,
                        "allowed_mentions", Json.object("parse", Collections.emptyList()))));
    }

    /**
     * Returns whether Discord took the answer, so the caller can stop after a failed deferral.
     */
    private boolean answer(String id, String token, Map<String, Object> body) throws IOException {
        Rest.Response response = rest.answer("/interactions/" + id + "/" + token + "/callback", body);
        if (!response.ok()) {
            logger.warning("Discord did not take the answer to /whitelist: " + response.problem());
        }
        return response.ok();
    }

    /**
     * Posts the deferred result as a webhook message addressed by the application id and the
     * interaction token.
     */
    private void followUp(String token, String text) throws IOException {
        Rest.Response response = rest.answer("/webhooks/" + applicationId + "/" + token,
                Json.object("content", fit(text),
                        "allowed_mentions", Json.object("parse", Collections.emptyList())));
        if (!response.ok()) {
            logger.warning("Discord did not take the answer to /whitelist: " + response.problem());
        }
    }

    private static String fit(String text) {
        // Blank or null text becomes "-", so the message content is never empty.
        String content = text == null || text.trim().isEmpty() ? "-" : text;
        return content.length() <= MAX_CONTENT ? content : content.substring(0, MAX_CONTENT - 3) + "...";
    }

    /// Escapes Markdown characters in player names shown in Discord.
    public static String escape(String name) {
        // Puts a backslash before each of \ * _ ~ ` | > [ ], so "a_b" becomes "a\_b".
        return name.replaceAll("([\\\\*_~`|>\\[\\]])", "\\\\$1");
    }

    // endregion
    // region wiring

    private static ThreadFactory threads(String name) {
        // Daemon threads do not keep the JVM alive. Every thread from one factory gets the same
        // name.
        return task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    /// No activity when the activity name is blank; type 4 is a custom status.
    static Map<String, Object> presence(Settings.Discord discord) {
        List<Object> activities = new ArrayList<>();
        // A blank activity name sends no activity at all.
        if (!discord.activityName().trim().isEmpty()) {
            // For custom status (type 4), the text goes in state under the fixed name "Custom
            // Status". Other types carry the text as the name.
            activities.add(discord.activityType() == 4
                    ? Json.object("name", "Custom Status", "type", 4,
                            "state", discord.activityName())
                    : Json.object("name", discord.activityName(), "type", discord.activityType()));
        }
        return Json.object("since", null, "activities", activities,
                "status", discord.status(), "afk", false);
    }

    /// The narrow view of everything the bot needs from the plugin.
    interface Backend {

        /**
         * Completes with the message to show, with null (shown as failed), or exceptionally (shown
         * as unavailable).
         */
        CompletableFuture<String> change(String action, String player, String actor);

        /**
         * The whitelisted names for the list subcommand.
         */
        List<String> names();

        /**
         * Candidate names for autocomplete, which the caller filters by prefix and limits to 25.
         */
        List<String> suggestions(String action);

        /**
         * Renders one of the plugin's messages with its placeholders.
         */
        String message(Msg message, Ph placeholders);

        Logger logger();

        String version();
    }

    // endregion
}
