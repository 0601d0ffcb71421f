package dev.quanovik.zoilogin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AdminTest {

    @TempDir
    Path dir;

    @Test
    void usageForNoOrUnknownArgumentsAndNoPermissionForNonOps() throws Exception {
        try (TestServer t = new TestServer(dir)) {
            t.run("zoilogin").await("ZoiLogin commands:");
            t.run("zoilogin help").await("ZoiLogin commands:");
            t.loggedIn("Steve", "10.0.0.1");
            t.run("chat Steve /zoilogin reload").await("[Steve] ZoiLogin » You do not have permission to do that.");
        }
    }

    @Test
    void reloadReadsEditedConfigMessagesAndSpawns() throws Exception {
        try (TestServer t = new TestServer(dir)) {
            Path messages = new File(t.data, "messages.yml").toPath();
            Files.writeString(messages, Files.readString(messages).replace("Configuration reloaded.", "Fresh files."));
            Files.writeString(new File(t.data, "spawns.yml").toPath(),
                    "spawns:\n  join: {world: world, x: 7.5, y: 65.0, z: 7.5, yaw: 0.0, pitch: 0.0}\n");
            t.configure("auth.min-password-length", 8);
            t.await("Fresh files.");
            t.run("zoilogin spawn list").await("join: world 7.5, 65.0, 7.5");
            t.run("join Steve 10.0.0.1", "chat Steve /register secret1 secret1").await("at least 8 characters");
        }
    }

    @Test
    void spawnSetListAndMenu() throws Exception {
        try (TestServer t = new TestServer(dir)) {
            t.run("zoilogin spawn set join").await("Only players can use this command.");
            t.run("op Steve", "join Steve 10.0.0.1", "zoilogin forcelogin Steve", "move Steve 3.5 70 4.5");
            t.run("chat Steve /zoilogin spawn set bogus").await("[Steve] Invalid spawn type.");
            t.run("chat Steve /zoilogin spawn set join").await("[Steve] ZoiLogin » Spawn join set to your location.");
            t.run("chat Steve /zoilogin spawn")
                    .await("| 0 auth (Not Set) | 1 firstjoin (Not Set) | 2 join (world 3.5, 70.0, 4.5) |");
            t.run("click Steve 0").await("Spawn auth set to your location.");
            t.await("[Steve inventory] closed");
            t.run("zoilogin spawn list").await("auth: world 3.5, 70.0, 4.5");
        }
    }

    @Test
    void infoUnregisterAndForceLogin() throws Exception {
        try (TestServer t = new TestServer(dir)) {
            t.loggedIn("Steve", "10.0.0.1");
            String info = t.run("zoilogin info steve").await("Account Steve:");
            assertTrue(info.contains("Last IP: 10.0.0.1") && info.contains("Premium: false")
                    && info.contains("Session: true"), info);
            t.run("zoilogin unregister Steve").await("The account of Steve was deleted.");
            t.step(10);
            t.run("zoilogin info Steve").await("No player or account named Steve.");
            t.run("quit Steve", "join Steve 10.0.0.1").await("[Steve] Please register");
            t.run("zoilogin forcelogin Ste").await("Steve is now logged in.");
            t.run("zoilogin forcelogin Alex").await("No player or account named Alex.");
        }
    }

    @Test
    void autosetupBuildsTheAuthCageAndSendsThePlayerIn() throws Exception {
        try (TestServer t = new TestServer(dir)) {
            t.run("op Steve", "join Steve 10.0.0.1", "zoilogin forcelogin Steve", "chat Steve /zoilogin autosetup");
            t.await("Auth cage built");
            t.await("[Steve teleport] world_the_end 2000.5 100.0 2000.5");
            t.run("block world_the_end 2000 99 2000").await("BARRIER");
            t.run("block world_the_end 1998 101 2000").await("BARRIER");
            t.run("block world_the_end 2000 102 2000").await("BARRIER");
            t.run("block world_the_end 2000 100 2000").await("AIR");
            t.run("zoilogin spawn list").await("auth: world_the_end 2000.5, 100.0, 2000.5");
        }
    }

    @Test
    void tabCompletesSubcommandsSpawnTypesAndOnlineNames() throws Exception {
        try (TestServer t = new TestServer(dir)) {
            t.run("join Steve 10.0.0.1", "tab zoilogin ", "tab zoilogin spawn set r", "tab zoilogin info st");
            t.await("[tab] reload, spawn, autosetup, forcelogin, unregister, info, help");
            t.await("[tab] register, respawn");
            t.await("[tab] Steve");
        }
    }
}
