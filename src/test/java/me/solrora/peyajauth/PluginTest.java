package me.solrora.peyajauth;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;
import standin.web.WebStandIn;

/**
 * Starts the stand-in server with the plugin from the test class path in a fresh folder, with the web
 * stand-in answering for Mojang and Modrinth, and types console lines as a player or admin would.
 */
abstract class PluginTest {

    static final String PASSWORD = "Secret123";

    @TempDir
    File dir;
    StandInServer server;
    WebStandIn web;
    private int mark;

    /** Sets a key in one of the plugin's files before the server starts. */
    void set(String file, String path, Object value) throws IOException {
        File target = new File(dir, "plugins/solroraAuth/" + file);
        if (!target.exists()) {
            target.getParentFile().mkdirs();
            try (InputStream in = getClass().getResourceAsStream("/" + file)) {
                Files.copy(in, target.toPath());
            }
        }
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(target);
        yaml.set(path, value);
        yaml.save(target);
    }

    void start() throws IOException {
        start("1.0.0");
    }

    /** Starts the web stand-in (serving the given versions, newest first) and then the server. */
    void start(String... versions) throws IOException {
        File profiles = new File(dir, "profiles.json");
        try (InputStream in = getClass().getResourceAsStream("/profiles.json")) {
            Files.copy(in, profiles.toPath());
        }
        this.web = WebStandIn.start(profiles, List.of(versions));
        WebStandIn.route(web.port());
        this.server = StandInServer.start(dir, getClass().getClassLoader());
        this.mark = 0;
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop();
        }
        if (web != null) {
            web.stop();
        }
    }

    /** Types a console line; await then reads from there on. */
    void line(String text) {
        this.mark = server.mark();
        server.line(text);
    }

    void say(String name, String text) {
        line("say " + name + " " + text);
    }

    String await(String contains) {
        return server.await(mark, contains);
    }

    /** Asserts that no line since the last typed line contains the text, after a few ticks. */
    void absent(String contains) {
        server.tick(10);
        for (String l : server.lines().subList(mark, server.mark())) {
            if (l.contains(contains)) {
                throw new AssertionError("Unexpected line: " + l);
            }
        }
    }

    /** Joins and waits for the register or login prompt. */
    void join(String name) {
        line("join " + name);
        await("[" + name + "] [solroraAuth] Please ");
    }

    /** Joins a new player and registers him with PASSWORD. */
    void registered(String name) {
        join(name);
        say(name, "/register " + PASSWORD + " " + PASSWORD);
        await("[" + name + "] [solroraAuth] You have successfully registered");
    }
}
