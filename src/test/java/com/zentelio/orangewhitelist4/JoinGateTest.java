package com.zentelio.orangewhitelist4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The join gate, Mode: BAN and the update notice, through the server stand-in. */
class JoinGateTest {

    @TempDir
    Path folder;

    private TestServer server;

    @AfterEach
    void stop() {
        server.close();
    }

    private static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    @Test
    void onlyListedPlayersGetInWhileTheWhitelistIsOn() throws Exception {
        server = new TestServer(folder).start();
        server.run("owl add steve");
        assertTrue(server.run("join Alex").contains("Alex could not join: You are not on the whitelist of this server."));
        assertTrue(server.run("join Steve").contains("Steve joined the game"));
        server.run("owl disable");
        assertTrue(server.run("join Alex").contains("Alex joined the game"));
    }

    @Test
    void theBypassPermissionLetsHoldersInUntilItIsTurnedOff() throws Exception {
        server = new TestServer(folder).set("Bypass-Permission.Enable-Permission-Bypass", true).start();
        assertTrue(server.run("join Bob orangewhitelist.bypass").contains("Bob joined the game"));
        assertTrue(server.run("join Carl").contains("Carl could not join: You are not on the whitelist"));

        server.set("Bypass-Permission.Enable-Permission-Bypass", false);
        String output = server.run("owl reload");
        assertTrue(output.contains("Bob was kicked"), output);
        assertTrue(server.run("join Dan orangewhitelist.bypass").contains("Dan could not join"));
    }

    @Test
    void turnedAwayNamesAreSuggestedFirstAndKickedPlayersLeaveSilently() throws Exception {
        server = new TestServer(folder).start();
        server.run("owl add Steve");
        server.run("join Alex");
        server.run("join Bob");
        server.run("owl disable");
        server.run("join Carl");
        server.run("join Steve");
        assertTrue(server.run("tab owl add ").contains("completions: Bob, Alex, Carl\n"));
        server.run("owl add Bob");
        assertTrue(server.run("tab owl add ").contains("completions: Alex, Carl\n"));

        String output = server.run("owl enable");
        assertTrue(output.contains("Carl was kicked"), output);
        assertFalse(output.contains("Carl left the game"), output);
        assertTrue(server.run("quit Steve").contains("Steve left the game"));
    }

    @Test
    void banModeBansInBansYmlAndAddLiftsTheBan() throws Exception {
        server = new TestServer(folder).set("Plugin-Config.Mode", "BAN")
                .set("Kick-Ban-Hooks.Ban-Message", "<red>Banned: not whitelisted").start();
        assertTrue(server.run("join Alex").contains("Alex could not join: You are not on the whitelist"));
        String bans = server.read("Bans.yml");
        assertTrue(bans.contains("\"" + uuid("Alex") + "\":\n    Name: \"Alex\"\n    Date: \""), bans);
        assertTrue(server.run("join Alex").contains("Alex could not join: Banned: not whitelisted"));

        assertTrue(server.run("owl add Alex").contains("(the ban OrangeWhitelist gave them was lifted)"));
        assertFalse(server.read("Bans.yml").contains("Alex"));
        assertTrue(server.run("join Alex").contains("Alex joined the game"));

        String output = server.run("owl remove Alex");
        assertTrue(output.contains("Alex was kicked"), output);
        assertTrue(server.read("Bans.yml").contains(uuid("Alex")));

        // A name the whitelist rules refuse still lands in Bans.yml and must read back after a reload.
        server.run("join Bad\"Guy\\");
        output = server.run("owl reload");
        assertFalse(output.contains("cannot be read"), output);
        assertTrue(server.run("join Bad\"Guy\\").contains("could not join: Banned: not whitelisted"));
    }

    @Test
    void anUnreadableBansYmlIsReportedAndNotWrittenOverUntilFixed() throws Exception {
        server = new TestServer(folder).set("Plugin-Config.Mode", "BAN");
        server.write("Bans.yml", "Bans: [broken\n");
        server.start();
        assertTrue(server.output().contains("Bans.yml cannot be read"));
        String output = server.run("join Alex");
        assertTrue(output.contains("Could not ban Alex: Bans.yml has an error"), output);
        assertEquals("Bans: [broken\n", server.read("Bans.yml"));

        server.write("Bans.yml", "Bans: {}\n");
        server.run("owl reload");
        server.run("join Bob");
        assertTrue(server.read("Bans.yml").contains(uuid("Bob")));
    }

    @Test
    void theLiteBansHookBansThroughLiteBansWithAPlainReason() throws Exception {
        server = new TestServer(folder).set("Plugin-Config.Mode", "BAN").set("Kick-Ban-Hooks.Hook", "LiteBans")
                .set("Kick-Ban-Hooks.Ban-Message", "<red>Not <bold>whitelisted").start(true);
        assertTrue(server.run("join Alex").contains("[LiteBans] Alex was banned by CONSOLE: Not whitelisted"));
        assertTrue(server.run("join Alex").contains("Alex could not join: You are banned: Not whitelisted"));
        assertFalse(server.output().contains("Bans.yml"));
    }

    @Test
    void withoutLiteBansTheHookWarnsOnceAndUsesBansYml() throws Exception {
        server = new TestServer(folder).set("Plugin-Config.Mode", "BAN").set("Kick-Ban-Hooks.Hook", "LiteBans").start();
        server.run("join Alex");
        server.run("join Bob");
        String warning = "Kick-Ban-Hooks.Hook is LiteBans but LiteBans is not enabled";
        String output = server.output();
        assertEquals(output.indexOf(warning), output.lastIndexOf(warning));
        assertTrue(output.contains(warning), output);
        assertTrue(server.read("Bans.yml").contains(uuid("Bob")));
    }

    @Test
    void aNewerVersionIsLoggedAndToldToAdminsWhoJoin() throws Exception {
        String[] published = {"4.1.0"};
        AtomicInteger asked = new AtomicInteger();
        HttpServer endpoint = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        endpoint.createContext("/", exchange -> {
            asked.incrementAndGet();
            byte[] body = published[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        endpoint.start();
        try {
            server = new TestServer(folder);
            System.setProperty("orangewhitelist.updates",
                    "http://127.0.0.1:" + endpoint.getAddress().getPort() + "/update?resource=");
            server.start();
            server.await("OrangeWhitelist 4.1.0 is available (this server runs 4.0.0)");
            server.run("owl add Admin");
            server.run("owl add Steve");
            server.run("join Steve");
            server.run("join Admin orangewhitelist.admin");
            server.await("[to Admin] OrangeWhitelist 4.1.0 is available (this server runs 4.0.0).");
            assertFalse(server.output().contains("[to Steve]"));
            server.stop();

            // The same version, and a server with the check off, say nothing.
            int before = server.output().length();
            published[0] = "4.0.0";
            server.start();
            for (int i = 0; i < 200 && asked.get() < 2; i++) {
                Thread.sleep(50);
            }
            server.run("owl disable");
            server.stop();
            server.set("Plugin-Config.Update-Checker", false).start();
            server.run("owl reload");
            assertEquals(2, asked.get());
            assertFalse(server.output().substring(before).contains("is available"));
        } finally {
            endpoint.stop(0);
        }
    }
}
