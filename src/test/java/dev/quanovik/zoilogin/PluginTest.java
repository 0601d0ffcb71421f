package dev.quanovik.zoilogin;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginTest {

    @TempDir
    Path dir;

    @Test
    void enablesWithItsFilesCommandsAndListenersAndDisables() throws Exception {
        TestServer t = new TestServer(dir);
        t.await("ZoiLogin v1.0.0 by ExampleDev enabled!");
        for (String file : List.of("config.yml", "messages.yml", "spawns.yml", "database.db")) {
            assertTrue(new File(t.data, file).exists(), file);
        }
        for (String command : List.of("login", "l", "register", "reg", "zoilogin")) {
            assertNotNull(t.server.getPluginCommand(command).getExecutor(), command);
        }
        t.run("join Steve 10.0.0.1").await("[Steve bossbar] shown");
        t.run("move Steve 9 64 9").await("[Steve cancelled] PlayerMoveEvent");
        t.close();
        t.await("ZoiLogin disabled. Goodbye!");
    }

    @Test
    void disablesItselfWhenTheDatabaseCannotOpen() throws Exception {
        // SQLite cannot open a directory as its database file, so initialising the database fails.
        Files.createDirectories(dir.resolve("plugins/ZoiLogin/database.db"));
        try (TestServer t = new TestServer(dir)) {
            t.await("Failed to initialize database! Disabling ZoiLogin.");
            t.await("ZoiLogin disabled. Goodbye!");
            // With the plug-in disabled, nothing handles /login, so the server answers with its
            // unknown-command line.
            t.run("join Steve 10.0.0.1", "chat Steve /login secret1").await("[Steve] Unknown command");
        }
    }
}
