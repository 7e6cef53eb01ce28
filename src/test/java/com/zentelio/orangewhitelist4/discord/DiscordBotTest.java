/*
 * Tests the bot against DiscordStandIn, which serves a gateway and REST API on loopback and prints
 * what it receives. Tests feed it console lines such as command, autocomplete and drop, then wait
 * for, count and parse its printed lines. The last three tests call DiscordBot's static helpers
 * directly, with no connection.
 */
package com.zentelio.orangewhitelist4.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zentelio.orangewhitelist4.TestServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.DiscordStandIn;

/** The bot of the plug-in, started by the server stand-in, against the Discord stand-in on loopback. */
class DiscordBotTest {

    private static final String APP = DiscordStandIn.APPLICATION_ID;

    @TempDir
    Path folder;

    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private DiscordStandIn discord;
    private TestServer server;

    @BeforeEach
    void startDiscord() throws Exception {
        // The ports are read back after start; good-token is the token DiscordStandIn accepts, and
        // user 42 later passes every check without a role.
        discord = new DiscordStandIn(0, 0, "good-token", "42", 1_000,
                new PrintStream(bytes, true, StandardCharsets.UTF_8));
        discord.start();
        // Set before any server starts so the bot talks to the ports just opened.
        System.setProperty("orangewhitelist.discord.gateway", "ws://127.0.0.1:" + discord.gatewayPort() + "/?v=10");
        System.setProperty("orangewhitelist.discord.api", "http://127.0.0.1:" + discord.restPort());
        server = new TestServer(folder).set("Discord-Bot.Enabled", true).set("Discord-Bot.Token", "good-token")
                .set("Discord-Bot.Authorized-Roles", List.of("7"));
    }

    @AfterEach
    void stop() throws Exception {
        server.close();
        discord.stop();
    }

    private String discordOutput() {
        synchronized (bytes) {
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }

    private int count(String text) {
        // Splitting with limit -1 keeps trailing empty parts, so a match at the very end still
        // counts: "a x b x" split on "x" gives three parts, two matches, where without -1 only one
        // is found.
        return discordOutput().split(Pattern.quote(text), -1).length - 1;
    }

    /** Waits up to ten seconds until the Discord stand-in printed the text this many times. */
    private void await(String text, int times) throws InterruptedException {
        for (int i = 0; i < 200 && count(text) < times; i++) {
            Thread.sleep(50);
        }
        assertTrue(count(text) >= times, "not printed " + times + " times: " + text + "\n" + discordOutput());
    }

    /** Sends a console line to the Discord stand-in and gives the body of the answer it causes. */
    private String answer(String line, String endpoint) throws InterruptedException {
        // Counting first means only a line printed after the run can satisfy the wait.
        int before = count(endpoint);
        discord.run(line);
        await(endpoint, before + 1);
        String output = discordOutput();
        // Each match takes the rest of the line after the endpoint path and a space; the loop
        // keeps the last, which is the newest answer.
        Matcher last = Pattern.compile(Pattern.quote(endpoint) + "[^ ]* (.*)").matcher(output);
        String body = null;
        while (last.find()) {
            body = last.group(1);
        }
        return body;
    }

    private String followUp(String line) throws InterruptedException {
        // In these tests add, remove, enable and disable are answered by a follow-up POST, while
        // list and refusals come through the callback.
        return answer(line, "rest: POST /webhooks/" + APP + "/");
    }

    private String reply(String line) throws InterruptedException {
        return answer(line, "/callback");
    }

    @Test
    void connectsWithThePresenceRegistersOnceResumesAndStopsOnARefusedToken() throws Exception {
        server.set("Discord-Bot.Status", "DND").set("Discord-Bot.Activity-Type", 3)
                .set("Discord-Bot.Activity-Name", "the gate").start();
        await("gateway: IDENTIFY, presence {\"since\":null,\"activities\":[{\"name\":\"the gate\",\"type\":3}],"
                + "\"status\":\"dnd\",\"afk\":false}", 1);
        await("rest: POST /applications/" + APP + "/commands {\"name\":\"whitelist\",\"type\":1,"
                + "\"description\":\"Manage the Minecraft server whitelist\"", 1);
        await("gateway: heartbeat", 1);
        server.await("Discord bot online as StandInBot.");

        // After the connection drops, the bot resumes its session instead of identifying anew.
        discord.run("drop");
        await("gateway: RESUME of session-", 1);

        // Restarted with the same command: Discord has it already.
        server.stop();
        server.start();
        await("gateway: IDENTIFY", 2);
        await("rest: GET /applications/" + APP + "/commands", 2);
        Thread.sleep(500);
        // The restart identifies and reads the registered commands again, but since they match,
        // nothing is posted; the pause gives a late POST time to show.
        assertEquals(1, count("rest: POST /applications/"));

        // A changed token reconnects; Discord refuses it for good, until a reload.
        server.set("Discord-Bot.Token", "bad-token");
        server.run("owl reload");
        await("IDENTIFY with a wrong token", 1);
        server.await("Discord refused the bot token");
        Thread.sleep(2_500);
        // Four connections: the first start, the resume after drop, the restart and the bad token.
        // None more in 2.5 seconds means the refused token is not retried, and the refusal is
        // printed once.
        assertEquals(4, count("gateway: connection from"));
        assertEquals(1, server.output().split("Discord refused the bot token", -1).length - 1);

        server.set("Discord-Bot.Token", "good-token");
        server.run("owl reload");
        await("gateway: IDENTIFY, presence", 3);
    }

    @Test
    void authorizedMembersAndOwnersChangeTheWhitelist() throws Exception {
        server.start();
        server.await("Discord command /whitelist registered");

        // User 42 passes with no role. The underscore arrives escaped by a backslash, which JSON
        // writes doubled, and allowed_mentions with an empty parse list keeps the reply from
        // pinging anyone.
        assertEquals("{\"content\":\"Steve\\\\_x was added to the whitelist.\",\"allowed_mentions\":{\"parse\":[]}}",
                followUp("command 42 - 1 add Steve_x"));
        assertTrue(server.read("Whitelist.yml").contains("Steve_x"));
        assertTrue(server.output().contains("Steve_x was added to the whitelist by Discord user user42 (42)."));
        assertTrue(followUp("command 9 7 1 add Steve_x").contains("Steve\\\\_x is already on the whitelist."));
        assertTrue(reply("command 9 7 1 list").contains("\"content\":\"Whitelisted players (1): Steve\\\\_x\""));
        assertTrue(followUp("command 9 7 1 remove Steve_x").contains("Steve\\\\_x was removed from the whitelist."));
        assertTrue(reply("command 9 7 1 list").contains("Nobody is on the whitelist."));

        assertTrue(followUp("command 9 7 1 disable").contains("The whitelist is now OFF."));
        assertTrue(server.read("Settings.yml").contains("Enabled-Whitelist: false"));
        assertTrue(followUp("command 42 - 1 enable").contains("The whitelist is now ON."));
        assertTrue(server.read("Settings.yml").contains("Enabled-Whitelist: true"));

        // A long list is cut under Discord's 2,000 characters, with a note of how many are left out.
        StringBuilder names = new StringBuilder("Players:\n");
        for (int i = 0; i < 150; i++) {
            names.append("  - Player_number").append(100 + i).append('\n');
        }
        // 150 names of about 20 characters each in the JSON body, some 3,000 in all, are too long
        // for one message.
        server.write("Whitelist.yml", names.toString());
        server.run("owl reload");
        String list = reply("command 9 7 1 list");
        Matcher shown = Pattern.compile("and (\\d+) more").matcher(list);
        assertTrue(shown.find(), list);
        assertTrue(list.contains("Whitelisted players (150): Player\\\\_number100, "));
        assertTrue(list.length() < 2_000);
        // Names shown plus the number in "and N more" must add up to all 150; "players" in the
        // heading is lowercase and is not counted by the split.
        assertEquals(150, list.split("Player").length - 1 + Integer.parseInt(shown.group(1)));
    }

    @Test
    void refusesOutsidersDirectMessagesAndEmptyNamesAndAutocompletesForMembers() throws Exception {
        // With Language set to Español, the registered description and the bot's refusals are
        // Spanish, while the usage line stays the English /owl one.
        server.set("Discord-Bot.Language", "Español").start();
        await("rest: POST /applications/" + APP + "/commands {\"name\":\"whitelist\",\"type\":1,"
                + "\"description\":\"Gestiona la whitelist del servidor de Minecraft\"", 1);
        server.await("Discord command /whitelist registered");
        server.run("owl add Steve");
        server.run("owl add Sam");
        server.run("join Alex");

        // User 9 without role 7 is refused; a direct message is refused even for user 42; add
        // without a name gets the usage.
        assertTrue(reply("command 9 - 1 add Bob").contains("No tienes permiso para usar este comando."));
        assertTrue(reply("command 42 - dm add Bob").contains("Este comando solo funciona dentro de un servidor de Discord."));
        assertTrue(reply("command 9 7 1 add").contains("Usage: /owl <enable|disable|add|remove|list|reload> [player]"));
        assertFalse(server.read("Whitelist.yml").contains("Bob"));

        // Remove completes listed names by prefix without regard to case; add offers Alex, who
        // joined but is not listed; a user without the role gets no choices.
        assertTrue(reply("autocomplete 9 7 remove s").contains("\"choices\":[{\"name\":\"Steve\",\"value\":\"Steve\"},"
                + "{\"name\":\"Sam\",\"value\":\"Sam\"}]"));
        assertTrue(reply("autocomplete 9 7 add ").contains("\"choices\":[{\"name\":\"Alex\",\"value\":\"Alex\"}]"));
        assertTrue(reply("autocomplete 9 - remove ").contains("\"choices\":[]"));
    }

    @Test
    void aCommandIsTheSameWhateverDiscordEchoesBack() {
        Map<String, Object> sent = DiscordBot.command(Language.ENGLISH, true);
        Map<String, Object> echoed = Json.asObject(Json.parse(Json.write(sent)));
        // Fields added when Discord echoes the command back must not change its signature, while
        // another language or the other flag must.
        echoed.put("id", "4001");
        echoed.put("version", "7");
        echoed.put("nsfw", false);
        assertEquals(DiscordBot.signature(sent), DiscordBot.signature(echoed));
        assertNotEquals(DiscordBot.signature(sent), DiscordBot.signature(DiscordBot.command(Language.FRENCH, true)));
        assertNotEquals(DiscordBot.signature(sent), DiscordBot.signature(DiscordBot.command(Language.ENGLISH, false)));
    }

    @Test
    void theOwnersOfATeamApplicationAreItsOwnerAndAcceptedMembers() {
        Object team = Json.parse("{\"owner\": {\"id\": \"1\"}, \"team\": {\"owner_user_id\": \"2\", \"members\": ["
                + "{\"membership_state\": 2, \"user\": {\"id\": \"3\"}},"
                + "{\"membership_state\": 1, \"user\": {\"id\": \"4\"}}]}}");
        // With a team, the owners are its owner_user_id and member 3, whose membership_state is 2,
        // but not member 4 with state 1 nor the app owner 1; without a team, the app owner alone.
        assertEquals(Set.of("2", "3"), DiscordBot.owners(Json.asObject(team)));
        assertEquals(Set.of("1"), DiscordBot.owners(Json.asObject(Json.parse("{\"owner\": {\"id\": \"1\"}}"))));
    }
}
