// Stand-in for Discord: a gateway over WebSocket and the few REST calls a bot makes for one slash
// command, on loopback. Not Discord: one application, one bot, commands kept in memory for the run.
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Started as {@code java -cp bukkit-standin-...-server.jar standin.DiscordStandIn <gateway port>
 * <rest port> <bot token> <owner user id>}. Its console sends interactions:
 * {@code command <user id> <role,role|-> <guild id|dm> <subcommand> [player]},
 * {@code autocomplete <user id> <role,role|-> <subcommand> [typed]}, and {@code drop} cuts the
 * connection without a close frame.
 */
public final class DiscordStandIn {

    public static final String APPLICATION_ID = "1000000000000000001";

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final String token;
    private final String owner;
    private final PrintStream out;
    private final long heartbeatMillis;
    private final JsonArray commands = new JsonArray();
    private final AtomicInteger ids = new AtomicInteger(1);
    private final CountDownLatch listening = new CountDownLatch(1);
    private final Gateway gateway;
    private final HttpServer rest;
    private volatile WebSocket connection;
    private volatile String sessionId;
    private int sequence;

    public DiscordStandIn(int gatewayPort, int restPort, String token, String owner, long heartbeatMillis,
            PrintStream out) throws IOException {
        this.token = token;
        this.owner = owner;
        this.heartbeatMillis = heartbeatMillis;
        this.out = out;
        gateway = new Gateway(new InetSocketAddress("127.0.0.1", gatewayPort));
        gateway.setReuseAddr(true);
        rest = HttpServer.create(new InetSocketAddress("127.0.0.1", restPort), 0);
        rest.createContext("/", this::rest);
    }

    public static void main(String[] args) throws Exception {
        DiscordStandIn discord = new DiscordStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
                args[2], args[3], 41_250, System.out);
        discord.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            discord.run(line);
        }
        discord.stop();
        System.exit(0);
    }

    public void start() throws InterruptedException {
        gateway.start();
        rest.start();
        listening.await();
        print("Discord stand-in: gateway ws://127.0.0.1:" + gatewayPort() + ", REST http://127.0.0.1:" + restPort());
    }

    public void stop() throws InterruptedException {
        rest.stop(0);
        gateway.stop(1000);
    }

    public int gatewayPort() {
        return gateway.getPort();
    }

    public int restPort() {
        return rest.getAddress().getPort();
    }

    private void print(String line) {
        synchronized (out) {
            out.println(line);
            out.flush();
        }
    }

    /** One console line. */
    public void run(String line) {
        String[] words = line.trim().split(" ", -1);
        WebSocket open = connection;
        if (open == null || !open.isOpen()) {
            print("no bot is connected");
            return;
        }
        switch (words[0]) {
            case "drop" -> open.closeConnection(1006, "dropped by the stand-in");
            case "command" -> open.send(interaction(2, words[1], words[2], words[3], words[4],
                    words.length > 5 ? words[5] : null));
            case "autocomplete" -> open.send(interaction(4, words[1], words[2], "1", words[3],
                    words.length > 4 ? words[4] : ""));
            default -> print("unknown: " + line);
        }
    }

    /** An INTERACTION_CREATE for /whitelist with one subcommand and its player, if any. */
    private String interaction(int type, String user, String roles, String guild, String subcommand, String player) {
        int id = ids.getAndIncrement();
        JsonObject data = new JsonObject();
        data.addProperty("id", "2000");
        data.addProperty("name", "whitelist");
        data.addProperty("type", 1);
        JsonObject sub = new JsonObject();
        sub.addProperty("type", 1);
        sub.addProperty("name", subcommand);
        JsonArray options = new JsonArray();
        if (player != null) {
            JsonObject option = new JsonObject();
            option.addProperty("type", 3);
            option.addProperty("name", "player");
            option.addProperty("value", player);
            if (type == 4) {
                option.addProperty("focused", true);
            }
            options.add(option);
        }
        sub.add("options", options);
        JsonArray subs = new JsonArray();
        subs.add(sub);
        data.add("options", subs);

        JsonObject who = new JsonObject();
        who.addProperty("id", user);
        who.addProperty("username", "user" + user);
        JsonObject interaction = new JsonObject();
        interaction.addProperty("id", String.valueOf(3000 + id));
        interaction.addProperty("application_id", APPLICATION_ID);
        interaction.addProperty("type", type);
        interaction.addProperty("token", "interaction-token-" + id);
        interaction.add("data", data);
        if (guild.equals("dm")) {
            interaction.add("user", who);
        } else {
            interaction.addProperty("guild_id", guild);
            JsonObject member = new JsonObject();
            member.add("user", who);
            JsonArray held = new JsonArray();
            if (!roles.equals("-")) {
                Arrays.stream(roles.split(",")).forEach(held::add);
            }
            member.add("roles", held);
            interaction.add("member", member);
        }
        return dispatch("INTERACTION_CREATE", interaction);
    }

    private synchronized String dispatch(String event, JsonElement data) {
        JsonObject payload = new JsonObject();
        payload.addProperty("op", 0);
        payload.addProperty("t", event);
        payload.addProperty("s", ++sequence);
        payload.add("d", data);
        return gson.toJson(payload);
    }

    private static String op(int op, JsonElement data) {
        JsonObject payload = new JsonObject();
        payload.addProperty("op", op);
        payload.add("d", data);
        return payload.toString();
    }

    private final class Gateway extends WebSocketServer {

        Gateway(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onStart() {
            listening.countDown();
        }

        @Override
        public void onOpen(WebSocket socket, ClientHandshake handshake) {
            connection = socket;
            print("gateway: connection from " + handshake.getFieldValue("User-Agent"));
            JsonObject hello = new JsonObject();
            hello.addProperty("heartbeat_interval", heartbeatMillis);
            socket.send(op(10, hello));
        }

        @Override
        public void onMessage(WebSocket socket, String text) {
            JsonObject payload = JsonParser.parseString(text).getAsJsonObject();
            JsonElement d = payload.get("d");
            switch (payload.get("op").getAsInt()) {
                case 1 -> {
                    print("gateway: heartbeat " + d + " acknowledged");
                    socket.send(op(11, null));
                }
                case 2 -> {
                    if (!token.equals(d.getAsJsonObject().get("token").getAsString())) {
                        print("gateway: IDENTIFY with a wrong token, closed with 4004");
                        socket.close(4004, "Authentication failed.");
                        return;
                    }
                    sessionId = "session-" + ids.getAndIncrement();
                    print("gateway: IDENTIFY, presence " + d.getAsJsonObject().get("presence"));
                    // READY here holds only the version, session, resume URL, application and bot
                    // user. Discord's READY has more fields, among them the bot's guilds.
                    JsonObject ready = new JsonObject();
                    ready.addProperty("v", 10);
                    ready.addProperty("session_id", sessionId);
                    ready.addProperty("resume_gateway_url", "ws://127.0.0.1:" + gatewayPort());
                    JsonObject application = new JsonObject();
                    application.addProperty("id", APPLICATION_ID);
                    ready.add("application", application);
                    JsonObject user = new JsonObject();
                    user.addProperty("id", APPLICATION_ID);
                    user.addProperty("username", "StandInBot");
                    user.addProperty("bot", true);
                    ready.add("user", user);
                    socket.send(dispatch("READY", ready));
                }
                case 6 -> {
                    JsonObject resume = d.getAsJsonObject();
                    if (token.equals(resume.get("token").getAsString())
                            && resume.get("session_id").getAsString().equals(sessionId)) {
                        print("gateway: RESUME of " + sessionId + " at " + resume.get("seq"));
                        socket.send(dispatch("RESUMED", null));
                    } else {
                        print("gateway: RESUME of an unknown session");
                        socket.send(op(9, new com.google.gson.JsonPrimitive(false)));
                    }
                }
                default -> print("gateway: op " + payload.get("op") + " " + d);
            }
        }

        @Override
        public void onClose(WebSocket socket, int code, String reason, boolean remote) {
            print("gateway: closed " + code + " " + reason);
        }

        @Override
        public void onError(WebSocket socket, Exception error) {
            print("gateway: " + error);
        }
    }

    private void rest(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        print("rest: " + method + " " + path + (body.isEmpty() ? "" : " " + body));
        String commandsPath = "/applications/" + APPLICATION_ID + "/commands";
        int status = 200;
        String answer;
        if (path.startsWith("/applications/")
                && !("Bot " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            answer = "{\"message\": \"401: Unauthorized\", \"code\": 0}";
        } else if (method.equals("GET") && path.equals("/applications/@me")) {
            JsonObject application = new JsonObject();
            application.addProperty("id", APPLICATION_ID);
            JsonObject user = new JsonObject();
            user.addProperty("id", owner);
            application.add("owner", user);
            answer = application.toString();
        } else if (method.equals("GET") && path.equals(commandsPath)) {
            synchronized (commands) {
                answer = commands.toString();
            }
        } else if (method.equals("POST") && path.equals(commandsPath)) {
            JsonObject command = JsonParser.parseString(body).getAsJsonObject();
            // What Discord adds of its own to a registered command.
            command.addProperty("id", String.valueOf(4000 + ids.getAndIncrement()));
            command.addProperty("application_id", APPLICATION_ID);
            command.addProperty("version", "1");
            command.addProperty("nsfw", false);
            synchronized (commands) {
                for (int i = commands.size() - 1; i >= 0; i--) {
                    if (commands.get(i).getAsJsonObject().get("name").equals(command.get("name"))) {
                        commands.remove(i);
                    }
                }
                commands.add(command);
            }
            // Discord answers 200 when a posted name overwrites an existing command and 201 only
            // for a new one. Here every accepted post gets 201, though a command with the same
            // name is still replaced above.
            status = 201;
            answer = command.toString();
        } else if (method.equals("POST") && path.matches("/interactions/[^/]+/[^/]+/callback")) {
            // The interaction id, token and body are not checked, so any callback gets 204.
            // Discord rejects a callback for an unknown interaction.
            status = 204;
            answer = "";
        } else if (method.equals("POST") && path.startsWith("/webhooks/" + APPLICATION_ID + "/")) {
            // The followup answer holds only an id, where Discord returns the whole created
            // message. Neither the webhook token in the path nor the body is checked.
            answer = "{\"id\": \"" + (5000 + ids.getAndIncrement()) + "\"}";
        } else {
            status = 404;
            answer = "{\"message\": \"404: Not Found\", \"code\": 0}";
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
        if (status != 204) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }
}
