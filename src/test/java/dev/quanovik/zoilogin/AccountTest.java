package dev.quanovik.zoilogin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.quanovik.zoilogin.managers.SpawnManager;

import java.nio.file.Path;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mindrot.jbcrypt.BCrypt;

class AccountTest {

    @TempDir
    Path dir;

    @Test
    void registerChecksThePasswordsAndStoresOnlyAHash() throws Exception {
        try (TestServer t = new TestServer(dir, "auth.max-password-length", 10)) {
            t.plugin.getSpawnManager().setSpawn(SpawnManager.SpawnType.REGISTER,
                    new Location(Bukkit.getWorld("world_nether"), 1.5, 70, 2.5));
            t.run("register secret1 secret1").await("Only players can use this command.");
            t.run("join Steve 10.0.0.1").await("[Steve] Please register");
            t.run("chat Steve /reg").await("[Steve] Usage: /register <password> <password>");
            t.run("chat Steve /reg abc abc").await("at least 6 characters");
            t.run("chat Steve /reg abcdefghijk abcdefghijk").await("at most 10 characters");
            t.run("chat Steve /reg secret1 secret2").await("The two passwords do not match.");
            t.run("chat Steve /reg secret1 secret1").await("Registered, Steve!");
            t.await("[Steve teleport] world_nether 1.5 70.0 2.5");
            t.await("[Steve] Please log in");
            t.await("[Steve actionbar] /login <password> - ");
            t.run("chat Steve /reg secret1 secret1").await("You are already registered.");
            String stored = t.query("SELECT password FROM accounts");
            assertFalse(stored.contains("secret1"));
            assertTrue(BCrypt.checkpw("secret1", stored));
        }
    }

    @Test
    void loginChecksThePasswordThenAuthenticatesAndSavesTheLogin() throws Exception {
        try (TestServer t = new TestServer(dir)) {
            t.run("join Steve 10.0.0.1").await("[Steve] Please register");
            t.run("chat Steve /login secret1").await("You are not registered.");
            t.run("chat Steve /register secret1 secret1").await("[Steve] Please log in");
            t.run("chat Steve /l").await("[Steve] Usage: /login <password>");
            t.run("chat Steve /l wrong").await("Wrong password. Attempt 1/5.");
            assertFalse(t.isAuthenticated("Steve"));
            t.run("chat Steve /l secret1").await("Welcome back, Steve!");
            t.await("[Steve teleport] world 0.5 64.0 0.5");
            assertTrue(t.isAuthenticated("Steve"));
            t.step(10);
            assertTrue(Long.parseLong(t.query("SELECT last_login - registered_at FROM accounts")) > 0);
            assertTrue("10.0.0.1".equals(t.query("SELECT ip FROM sessions")));
        }
    }

    @Test
    void lastFailedAttemptKicksAndBlocksTheIp() throws Exception {
        try (TestServer t = new TestServer(dir, "auth.max-attempts", 2, "auth.bruteforce-block-seconds", 120)) {
            t.loggedIn("Steve", "10.0.0.1");
            t.run("quit Steve", "join Steve 10.0.0.2").await("[Steve] Please log in");
            t.run("chat Steve /l bad").await("Attempt 1/2.");
            t.run("chat Steve /l bad").await("[Steve kick] Too many failed logins. Your address is blocked for 120 seconds.");
            t.run("join Steve 10.0.0.2").await("[Steve] Please log in");
            t.run("chat Steve /l secret1").await("Try again in 11");
            assertFalse(t.isAuthenticated("Steve"));
        }
    }
}
