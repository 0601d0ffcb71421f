package dev.quanovik.zoilogin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.quanovik.zoilogin.managers.SpawnManager;

import java.nio.file.Path;
import java.util.Map;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProtectionTest {

    @TempDir
    Path dir;

    /** Each typed action and the event it causes. */
    private static final Map<String, String> ACTIONS = Map.of(
            "move Steve 5 64 5", "PlayerMoveEvent",
            "chat Steve hello", "AsyncPlayerChatEvent",
            "chat Steve /spawn", "PlayerCommandPreprocessEvent",
            "place Steve 1 65 1", "BlockPlaceEvent",
            "break Steve 1 65 1", "BlockBreakEvent",
            "interact Steve", "PlayerInteractEvent",
            "drop Steve", "PlayerDropItemEvent",
            "damage Steve", "EntityDamageEvent",
            "click Steve 0", "InventoryClickEvent");

    @Test
    void unauthenticatedPlayerCannotActUntilLogin() throws Exception {
        // With the captcha on, the player must answer it before the register prompt appears.
        try (TestServer t = new TestServer(dir, "captcha.enabled", true)) {
            t.plugin.getSpawnManager().setSpawn(SpawnManager.SpawnType.AUTH,
                    Bukkit.getWorld("world").getSpawnLocation());
            t.run("join Steve 10.0.0.1");
            String question = t.await("type the answer to");
            t.run("chat Steve /login secret1").await("[Steve] ZoiLogin » Solve the captcha in chat first.");
            // AuthFlowTest.answer works out the reply from the printed question line; a right
            // answer leads on to the register prompt.
            t.run("chat Steve " + AuthFlowTest.answer(question)).await("[Steve] Please register");
            // Each action must print a cancelled line naming its own event.
            ACTIONS.forEach((action, event) -> t.run(action).await("[Steve cancelled] " + event));
            // The auth spawn is at 0.5, 64, 0.5, and this move stays in its block 0, 64, 0, so it
            // is not cancelled, unlike the earlier move to 5, 64, 5.
            t.run("move Steve 0.9 64.7 0.1");
            assertFalse(t.printed("cancelled"));

            t.run("zoilogin forcelogin Steve").await("Steve is now logged in.");
            // Every action is replayed, and five ticks give later handlers time to run before no
            // line after the forcelogin reply may mention a cancellation.
            ACTIONS.keySet().forEach(t::run);
            t.step(5);
            assertFalse(t.printed("cancelled"));
            // The place is not only let through but takes effect: the block at 2, 65, 2 then reads
            // STONE.
            t.run("place Steve 2 65 2", "block world 2 65 2").await("STONE");
        }
    }

    @Test
    void logHidesLoginAndRegisterCommandsOnly() throws Exception {
        try (TestServer t = new TestServer(dir)) {
            // /LOGIN and /Reg check that the hiding ignores letter case, and /lobby is the control
            // command that should still be logged.
            t.run("join Steve 10.0.0.1", "chat Steve /login secret1", "chat Steve /l secret1",
                    "chat Steve /register secret1 secret1", "chat Steve /reg secret1 secret1", "chat Steve /LOGIN secret1", "chat Steve /Reg secret1 secret1",
                    "chat Steve /lobby");
            // The /lobby log line comes after every earlier command has been handled, so the check
            // below sees all their output.
            t.await("Steve issued server command: /lobby");
            // Scans every printed line, not only those after the last await.
            assertTrue(t.server.lines.stream().noneMatch(line -> line.contains("secret1")));
        }
    }
}
