package dev.quanovik.zoilogin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.quanovik.zoilogin.managers.SpawnManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stub.MojangApi;

class AuthFlowTest {

    @TempDir
    Path dir;

    @Test
    void botProtectionRefusesTooManyPlayersAndFastRejoinsFromOneIp() throws Exception {
        try (TestServer t = new TestServer(dir, "bot-protection.max-same-ip-connections", 2)) {
            t.run("join A 10.0.0.1", "join B 10.0.0.1", "join C 10.0.0.1");
            t.await("[C kick] Too many players are online from your address.");
            t.run("quit A", "quit B", "join A 10.0.0.1", "quit A", "join A 10.0.0.1");
            t.await("[A kick] Too many connections from your address.");
            t.run("join A 10.0.0.2").await("[A] Please register");
        }
    }

    @Test
    void newPlayerSolvesTheCaptchaWhileTheBarsCountDown() throws Exception {
        try (TestServer t = new TestServer(dir, "captcha.enabled", true)) {
            t.run("join Steve 10.0.0.1").await("[Steve bossbar] shown");
            t.await("type the answer to");
            t.await("[Steve actionbar] /register <password> <password> - ");
            t.run("chat Steve 0").await("Wrong answer.");
            String question = t.await("type the answer to");
            t.run("chat Steve " + answer(question)).await("Captcha solved.");
            t.await("[Steve] Please register");
        }
    }

    static int answer(String question) {
        Matcher m = Pattern.compile("(\\d+) \\+ (\\d+)").matcher(question);
        assertTrue(m.find(), question);
        return Integer.parseInt(m.group(1)) + Integer.parseInt(m.group(2));
    }

    @Test
    void unansweredPlayerIsKickedAtTheCaptchaOrLoginTimeout() throws Exception {
        try (TestServer t = new TestServer(dir, "auth.timeout", 2, "captcha.enabled", true, "captcha.timeout", 1)) {
            t.run("join Alex 10.0.0.2").await("[Alex kick] You did not solve the captcha in time.");
            String question = t.run("join Steve 10.0.0.1").await("type the answer to");
            t.run("chat Steve " + answer(question)).await("[Steve] Please register");
            t.await("[Steve kick] You took too long to log in.");
        }
    }

    @Test
    void sessionRestoresARejoinFromTheSameIpOnly() throws Exception {
        try (TestServer t = new TestServer(dir)) {
            t.loggedIn("Steve", "10.0.0.1");
            t.run("quit Steve", "join Steve 10.0.0.1").await("[Steve bossbar] hidden");
            assertTrue(t.isAuthenticated("Steve"));
            t.run("quit Steve", "join Steve 10.0.0.2").await("[Steve] Please log in");
            assertFalse(t.isAuthenticated("Steve"));
        }
    }

    @Test
    void listedPremiumNameIsLoggedInAtJoinAndItsAccountMarked() throws Exception {
        HttpServer api = MojangApi.start(0, List.of("Notch"));
        String url = "http://127.0.0.1:" + api.getAddress().getPort() + "/profile/%s";
        try (TestServer t = new TestServer(dir, "premium.api-url", url)) {
            t.loggedIn("Notch", "10.0.0.1");
            t.configure("premium.enabled", true);
            t.run("quit Notch", "join Notch 10.0.0.2").await("[Notch bossbar] hidden");
            assertTrue(t.isAuthenticated("Notch"));
            t.run("join Steve 10.0.0.3").await("[Steve] Please register");
            t.step(10);
            t.run("zoilogin info Notch").await("Premium: true");
        } finally {
            api.stop(0);
        }
    }

    @Test
    void onlineModeLogsEveryoneIn() throws Exception {
        Files.writeString(dir.resolve("server.properties"), "online-mode=true\n");
        try (TestServer t = new TestServer(dir, "premium.enabled", true)) {
            t.run("join Steve 10.0.0.1").await("[Steve bossbar] hidden");
            assertTrue(t.isAuthenticated("Steve"));
        }
    }

    @Test
    void waitingPlayerStandsInACageElseAtTheFirstJoinOrAuthSpawn() throws Exception {
        try (TestServer t = new TestServer(dir)) {
            String[] cage = t.run("join Steve 10.0.0.1").await("[Steve teleport] world_the_end").split(" ");
            String floor = "block world_the_end " + (int) Math.floor(Double.parseDouble(cage[3])) + " 99 "
                    + (int) Math.floor(Double.parseDouble(cage[5]));
            t.run(floor).await("BARRIER");
            t.run("chat Steve /register secret1 secret1").await("[Steve] Please log in");
            t.run("chat Steve /login secret1").await("Welcome back");
            t.run(floor).await("AIR");

            SpawnManager spawns = t.plugin.getSpawnManager();
            spawns.setSpawn(SpawnManager.SpawnType.FIRSTJOIN, new Location(Bukkit.getWorld("world"), 10, 64, 10));
            spawns.setSpawn(SpawnManager.SpawnType.AUTH, new Location(Bukkit.getWorld("world"), 20, 64, 20));
            t.run("join Alex 10.0.0.2").await("[Alex teleport] world 10.0 64.0 10.0");
            t.run("quit Alex", "join Alex 10.0.0.2").await("[Alex teleport] world 20.0 64.0 20.0");
        }
    }

    @Test
    void respawnGoesToTheRespawnPointWhenSet() throws Exception {
        try (TestServer t = new TestServer(dir)) {
            t.loggedIn("Steve", "10.0.0.1");
            t.plugin.getSpawnManager().setSpawn(SpawnManager.SpawnType.RESPAWN,
                    new Location(Bukkit.getWorld("world_nether"), 5, 70, 5));
            t.run("respawn Steve").await("[Steve teleport] world_nether 5.0 70.0 5.0");
        }
    }
}
