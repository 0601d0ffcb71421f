package dev.quanovik.zoilogin;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

import stub.StubServer;

/**
 * The stand-in server, run in-process on a fresh folder with ZoiLogin loaded from the build's
 * classes; the test thread is its main thread and steps its ticks.
 */
final class TestServer implements AutoCloseable {

    final StubServer server;
    final ZoiLogin plugin;
    final File data;
    private int next;

    /** Settings are path and value pairs written to config.yml before the plug-in starts. */
    TestServer(Path dir, Object... settings) throws Exception {
        data = dir.resolve("plugins/ZoiLogin").toFile();
        data.mkdirs();
        write(new YamlConfiguration(), "auth.bcrypt-rounds", 4, "captcha.enabled", false, "premium.enabled", false);
        write(YamlConfiguration.loadConfiguration(new File(data, "config.yml")), settings);
        server = new StubServer(dir.toFile());
        plugin = (ZoiLogin) server.load(getClass().getClassLoader());
    }

    /** Edits config.yml as an admin would, then reloads. */
    void configure(Object... settings) throws IOException {
        write(YamlConfiguration.loadConfiguration(new File(data, "config.yml")), settings);
        run("zoilogin reload");
    }

    private void write(YamlConfiguration config, Object... settings) throws IOException {
        for (int i = 0; i < settings.length; i += 2) config.set((String) settings[i], settings[i + 1]);
        config.save(new File(data, "config.yml"));
    }

    TestServer run(String... lines) {
        for (String line : lines) server.run(line);
        return this;
    }

    /** Ticks until a line containing the text is printed after the last line awaited, and returns it. */
    String await(String text) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            while (next < server.lines.size()) {
                String line = server.lines.get(next++);
                if (line.contains(text)) return line;
            }
            step(1);
        }
        return fail("Never printed: " + text + "\n" + String.join("\n", server.lines));
    }

    /** Whether a line not yet awaited contains the text. */
    boolean printed(String text) {
        return server.lines.subList(next, server.lines.size()).stream().anyMatch(line -> line.contains(text));
    }

    void step(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.tick();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Joins, registers and logs in a new player. */
    void loggedIn(String name, String ip) {
        run("join " + name + " " + ip);
        await("[" + name + "] Please register");
        run("chat " + name + " /register secret1 secret1");
        await("[" + name + "] Please log in");
        run("chat " + name + " /login secret1");
        await("Welcome back, " + name);
    }

    boolean isAuthenticated(String name) {
        Player player = Bukkit.getPlayer(name);
        return player != null && plugin.getAuthManager().isAuthenticated(player);
    }

    /** The first column of the first row the query finds in the plug-in's database. */
    String query(String sql) throws SQLException {
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + new File(data, "database.db"));
             ResultSet rs = connection.createStatement().executeQuery(sql)) {
            return rs.next() ? rs.getString(1) : null;
        }
    }

    @Override
    public void close() {
        server.stop();
    }
}
