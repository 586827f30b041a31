package com.example.aura;

import com.example.stub.StandInPlayer;
import com.example.stub.StandInServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Starts the stand-in server in a scratch folder, loads Aura from plugin.yml and drives it with console lines. */
abstract class ServerTestBase {
    @TempDir
    File root;
    StandInServer server;
    AuraPlugin plugin;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    @BeforeEach
    void start() throws Exception {
        server = new StandInServer(root, new PrintStream(output, true, StandardCharsets.UTF_8));
        plugin = (AuraPlugin) server.load(getClass().getClassLoader());
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Stops the server, sets path in the plugin's file while it is down, and starts it again. */
    void restartWith(String file, String path, Object value) throws Exception {
        stop();
        edit(file, path, value);
        start();
    }

    void run(String... lines) {
        for (String line : lines) server.handle(line);
    }

    StandInPlayer player(String name) {
        return server.player(name);
    }

    String last(String name) {
        return player(name).lastMessage();
    }

    /** The plain text of a player's message by its index. */
    String message(String name, int index) {
        return StandInPlayer.plain(player(name).messages().get(index));
    }

    /** Everything printed so far: players' and the console's messages. */
    String output() {
        return output.toString(StandardCharsets.UTF_8);
    }

    YamlConfiguration read(String file) throws IOException {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.load(new File(root, "plugins/Aura/" + file));
        return yaml;
    }

    void edit(String file, String path, Object value) throws IOException {
        YamlConfiguration yaml = read(file);
        yaml.set(path, value);
        yaml.save(new File(root, "plugins/Aura/" + file));
    }

    /** A lectern at (x, 65, z) on a base block at y 64. */
    void lectern(String world, int x, int z, String base) {
        run("set " + world + " " + x + " 64 " + z + " " + base, "set " + world + " " + x + " 65 " + z + " LECTERN");
    }

    /** The single nexus id in nexuses.yml. */
    String nexusId() throws IOException {
        return read("nexuses.yml").getConfigurationSection("nexuses").getKeys(false).iterator().next();
    }
}
