package com.zentelio.orangewhitelist4;

import com.zentelio.orangewhitelist4.config.ConfigFile;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.plugin.PluginDescriptionFile;
import org.junit.jupiter.api.Assertions;
import standin.LiteBans;
import standin.StandInServer;

/** The server stand-in with the plug-in of the test classpath, in a folder of the test's. */
public final class TestServer implements AutoCloseable {

    private final Path folder;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private StandInServer server;

    public TestServer(Path folder) {
        this.folder = folder;
        // Nothing leaves this machine: no update endpoint listens on port 1.
        System.setProperty("orangewhitelist.updates", "http://127.0.0.1:1/?resource=");
    }

    public TestServer start() throws Exception {
        return start(false);
    }

    public TestServer start(boolean liteBans) throws Exception {
        // Everything the server and plug-ins print lands in bytes, flushed on every line so
        // output() sees it at once.
        server = new StandInServer(folder.toFile(), new PrintStream(bytes, true, StandardCharsets.UTF_8));
        // LiteBans is enabled first so it is present when OrangeWhitelist starts.
        if (liteBans) {
            server.enable(LiteBans.description(), LiteBans.class.getClassLoader());
        }
        // plugin.yml from the test classpath, so the classes just built are the ones loaded.
        server.enable(new PluginDescriptionFile(getClass().getResourceAsStream("/plugin.yml")),
                getClass().getClassLoader());
        return this;
    }

    /** Runs a console line and gives what was printed meanwhile. */
    public String run(String line) {
        // Only what was printed after this point is returned; text from other threads in the
        // meantime is included too.
        int from = output().length();
        server.run(line);
        return output().substring(from);
    }

    public String output() {
        // ByteArrayOutputStream locks on itself when written, so this lock gives a whole snapshot
        // while other threads print.
        synchronized (bytes) {
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }

    /** Waits up to ten seconds for the text to be printed. */
    public void await(String text) throws InterruptedException {
        // 200 tries of 50 ms each make the ten seconds.
        for (int i = 0; i < 200 && !output().contains(text); i++) {
            Thread.sleep(50);
        }
        Assertions.assertTrue(output().contains(text), "never printed: " + text + "\n" + output());
    }

    /** A file of the plug-in's data folder. */
    public Path file(String name) {
        return folder.resolve("plugins/OrangeWhitelist/" + name);
    }

    public String read(String name) throws Exception {
        return Files.readString(file(name));
    }

    public void write(String name, String text) throws Exception {
        Files.createDirectories(file(name).getParent());
        Files.writeString(file(name), text);
    }

    /** Changes Settings.yml the way the plug-in itself does. */
    public TestServer set(String path, Object value) throws Exception {
        // Goes through ConfigFile, so the file gets the layout the plug-in writes; it works before
        // start as well as after.
        new ConfigFile(folder.resolve("plugins/OrangeWhitelist"), "4.0.0").set(path, value);
        return this;
    }

    public void stop() {
        // Safe to call twice: close after stop finds no server and does nothing.
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    @Override
    public void close() {
        stop();
    }
}
