/*
 * Drives the plug-in through TestServer: each test starts it in a fresh folder, runs console lines
 * and checks both the text printed and the YAML files under plugins/OrangeWhitelist. A join line
 * logs a player in with the permissions named after his name. "as X" runs the rest of the line as
 * that player, with replies marked "[to X]", and "tab" asks for completions.
 */
package com.zentelio.orangewhitelist4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /owl and the start of the plug-in, through the server stand-in. */
class OwlCommandTest {

    /**
     * JUnit makes a new empty folder for each test, so Settings.yml and Whitelist.yml never carry
     * over from one test to the next.
     */
    @TempDir
    Path folder;

    private TestServer server;

    @AfterEach
    void stop() {
        // TestServer.stop does nothing once the server is already stopped, so this also works
        // after a test that called stop itself.
        server.close();
    }

    @Test
    void startCreatesTheFilesAndWarnsAboutAnEmptyList() throws Exception {
        server = new TestServer(folder).start();
        assertTrue(Files.exists(server.file("Settings.yml")));
        assertTrue(server.read("Whitelist.yml").contains("Players: []"));
        String output = server.output();
        assertTrue(output.contains("OrangeWhitelist enabled in"), output);
        assertTrue(output.contains("whitelist ON, 0 players, mode KICK"), output);
        assertTrue(output.contains("The whitelist is ON and empty"), output);
        server.stop();
        assertTrue(server.output().contains("OrangeWhitelist disabled."));
    }

    @Test
    void aBrokenWhitelistIsReportedCountsAsEmptyAndIsNotWrittenOver() throws Exception {
        server = new TestServer(folder);
        // Written before start so the first load meets YAML with an unclosed bracket.
        server.write("Whitelist.yml", "Players: [Steve\n");
        server.start();
        assertTrue(server.output().contains("Whitelist.yml cannot be read"));
        assertTrue(server.output().contains("OrangeWhitelist enabled in"));
        // The unreadable list counts as empty, so Steve is refused even though his name is in the
        // file.
        assertTrue(server.run("join Steve").contains("Steve could not join"));
        assertTrue(server.run("owl add Alex").contains("Whitelist.yml could not be read or written"));
        assertEquals("Players: [Steve\n", server.read("Whitelist.yml"));
    }

    @Test
    void enableAndDisableAreSavedAnnouncedAndKickOutsiders() throws Exception {
        server = new TestServer(folder).start();
        assertTrue(server.run("owl disable").contains("The whitelist is now OFF."));
        assertTrue(server.read("Settings.yml").contains("Enabled-Whitelist: false"));
        // With the whitelist off, an unlisted player gets in; turning it back on must then kick
        // him.
        assertTrue(server.run("join Alex").contains("Alex joined the game"));

        String output = server.run("owl enable");
        assertTrue(output.contains("The whitelist is now ON."), output);
        assertTrue(output.contains("Alex was kicked: You are not on the whitelist of this server."), output);
        assertTrue(server.read("Settings.yml").contains("Enabled-Whitelist: true"));
    }

    @Test
    void addSavesTheNameAndRefusesInvalidAndListedNames() throws Exception {
        server = new TestServer(folder).start();
        assertTrue(server.run("owl add Steve").contains("Steve was added to the whitelist."));
        assertTrue(server.read("Whitelist.yml").contains("- \"Steve\""));
        // Duplicates are found without regard to case: steve matches the stored Steve, and the
        // reply echoes the spelling typed.
        assertTrue(server.run("owl add steve").contains("steve is already on the whitelist."));
        assertTrue(server.run("owl add Ste-ve").contains("Ste-ve is not a valid player name."));
        assertFalse(server.read("Whitelist.yml").contains("Ste-ve"));
    }

    @Test
    void removeProtectsAntiRemoveHoldersAndKicksWhoHasNoOtherWayIn() throws Exception {
        server = new TestServer(folder).set("AntiRemove.Enable-AntiRemove", true).start();
        server.run("owl add Steve");
        server.run("owl add Alex");
        // Words after the name in a join line are permissions; Steve holds the one that protects
        // him from removal.
        server.run("join Steve orangewhitelist.antiremove");
        server.run("join Alex");

        assertTrue(server.run("owl remove Bob").contains("Bob is not on the whitelist."));
        assertTrue(server.run("owl remove Steve").contains("Steve cannot be removed from the whitelist."));
        String output = server.run("owl remove Alex");
        assertTrue(output.contains("Alex was removed from the whitelist."), output);
        // With the whitelist on and no protecting permission, Alex is kicked as soon as he leaves
        // the list.
        assertTrue(output.contains("Alex was kicked"), output);
        assertTrue(server.read("Whitelist.yml").contains("Steve"));
        assertFalse(server.read("Whitelist.yml").contains("Alex"));
    }

    @Test
    void listAndReload() throws Exception {
        server = new TestServer(folder).start();
        assertTrue(server.run("owl list").contains("Nobody is on the whitelist."));
        server.run("owl add Steve");
        server.run("orangewhitelist add Alex");
        assertTrue(server.run("owl list").contains("Whitelisted players (2): Steve, Alex"));

        server.write("Whitelist.yml", "Players:\n  - Steve\n  - Bob\n");
        assertTrue(server.run("owl reload").contains("OrangeWhitelist reloaded."));
        assertTrue(server.run("owl list").contains("Whitelisted players (2): Steve, Bob"));

        // A broken file on reload is reported, and the list loaded before stays in use.
        server.write("Whitelist.yml", "Players: [oops\n");
        String output = server.run("owl reload");
        assertTrue(output.contains("Whitelist.yml could not be read or written"), output);
        assertFalse(output.contains("OrangeWhitelist reloaded."), output);
        assertTrue(server.run("owl list").contains("Whitelisted players (2): Steve, Bob"));
    }

    @Test
    void permissionsGateEachSubcommandAndItsCompletions() throws Exception {
        server = new TestServer(folder).start();
        // The whitelist is turned off first so that Mod and Admin, who are not listed, can join.
        server.run("owl disable");
        server.run("owl add Steve");
        server.run("join Steve");
        server.run("join Mod orangewhitelist.manage");
        server.run("join Admin orangewhitelist.admin");

        // Steve holds no permission; manage allows list but not disable, and admin allows reload.
        assertTrue(server.run("as Steve owl list").contains("[to Steve] You don't have permission to do that."));
        assertTrue(server.run("as Mod owl list").contains("[to Mod] Whitelisted players (1): Steve"));
        assertTrue(server.run("as Mod owl disable").contains("[to Mod] You don't have permission"));
        assertTrue(server.run("as Admin owl reload").contains("[to Admin] OrangeWhitelist reloaded."));
        assertTrue(server.run("as Admin owl").contains("[to Admin] Usage: /owl"));
        assertTrue(server.run("as Admin owl kick").contains("[to Admin] Usage: /owl"));
        assertTrue(server.run("as Admin owl add").contains("[to Admin] Usage: /owl"));

        // Subcommands are offered only where the sender has the permission: none for Steve, three
        // for Mod, and for Admin those starting with re.
        assertTrue(server.run("tab as Steve owl ").contains("completions: \n"));
        assertTrue(server.run("tab as Mod owl ").contains("completions: add, remove, list\n"));
        assertTrue(server.run("tab as Admin owl re").contains("completions: remove, reload\n"));
        // Name completion ignores case, so s finds Steve; add offers online players not yet
        // listed, which leaves out Steve.
        assertTrue(server.run("tab owl remove s").contains("completions: Steve\n"));
        assertTrue(server.run("tab owl add ").contains("completions: Mod, Admin\n"));
        assertTrue(server.run("tab as Steve owl add ").contains("completions: \n"));
    }

    @Test
    void messagesComeFromSettingsWithPlaceholdersAndTags() throws Exception {
        server = new TestServer(folder).start();
        // Changing Settings.yml after start has no effect until the reload; the console line then
        // shows the text with tags removed and {player} filled in.
        server.set("Messages.Added", "<gold>Welcome <bold>{player}!");
        server.run("owl reload");
        assertTrue(server.run("owl add Steve").contains("\nWelcome Steve!\n"));
    }
}
