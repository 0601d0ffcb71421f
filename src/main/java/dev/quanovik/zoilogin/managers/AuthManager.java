/*
 * Tracks which online players still have to log in, by keeping their UUIDs in a concurrent set:
 * markUnauthenticated adds a player, records the join time, caches whether an account exists and
 * shows a boss bar, while markAuthenticated or cleanupPlayer take the player out again. register
 * and login do their database lookup and BCrypt work inside the callbacks of the futures the
 * database manager returns. They then use runTask to return to the main server thread before
 * messaging, teleporting or kicking the player. Wrong passwords are counted per UUID, and at the
 * configured limit the IP is blocked and the player kicked. startTimeoutTask starts a
 * once-a-second loop that kicks players past the timeout and refreshes their action bar and boss
 * bar; shutdown cancels that loop.
 */
package dev.quanovik.zoilogin.managers;

import dev.quanovik.zoilogin.ZoiLogin;
import dev.quanovik.zoilogin.models.PlayerAccount;
import dev.quanovik.zoilogin.utils.MessageUtil;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

import org.mindrot.jbcrypt.BCrypt;

/**
 * Central manager for all authentication logic.
 * Handles register, login, state tracking, brute-force protection, and timeout.
 */
public class AuthManager {

    private final ZoiLogin plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();

    /** All unauthenticated players — thread-safe */
    private final Set<UUID> unauthenticated = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /** Failed attempt counters: UUID -> count */
    private final Map<UUID, AtomicInteger> failedAttempts = new ConcurrentHashMap<>();

    /** Brute-force blocked IPs: IP -> unblock time (ms) */
    private final Map<String, Long> bruteforceBlocks = new ConcurrentHashMap<>();

    /** BossBars per player */
    private final Map<UUID, BossBar> bossBars = new ConcurrentHashMap<>();

    /** Countdown tasks per player */
    private final Map<UUID, BukkitTask> countdownTasks = new ConcurrentHashMap<>();

    /** Join timestamps */
    private final Map<UUID, Long> joinTimes = new ConcurrentHashMap<>();

    /** Registered cache to avoid DB hits on actionbar */
    private final Map<UUID, Boolean> isRegisteredCache = new ConcurrentHashMap<>();

    /**
     * Null until startTimeoutTask schedules the loop, so shutdown checks for null before
     * cancelling.
     */
    private BukkitTask timeoutTask;

    public AuthManager(ZoiLogin plugin) {
        this.plugin = plugin;
    }

    // ─── State checks ────────────────────────────────────────────────────────

    public boolean isAuthenticated(Player player) {
        // Membership in the unauthenticated set is the only signal, so any player who never went
        // through markUnauthenticated counts as authenticated.
        return !unauthenticated.contains(player.getUniqueId());
    }

    // ─── State transitions ────────────────────────────────────────────────────

    public void markUnauthenticated(Player player) {
        unauthenticated.add(player.getUniqueId());
        // The timeout loop measures from this timestamp and skips players that have no entry here.
        joinTimes.put(player.getUniqueId(), System.currentTimeMillis());
        // The lookup is asynchronous; until it completes the cache has no entry, and
        // updateActionBar then shows the login tip by default.
        plugin.getDatabaseManager().accountExists(player.getUniqueId())
                .thenAccept(exists -> isRegisteredCache.put(player.getUniqueId(), exists));
        // A boss bar is only ever created here; updateBossBar does nothing for players without
        // one.
        if (plugin.getConfig().getBoolean("bossbar.enabled", true)) startBossBar(player);
    }

    /**
     * Unlike cleanupPlayer, this keeps the isRegisteredCache entry and the session and captcha
     * state, because the player stays online.
     */
    public void markAuthenticated(Player player) {
        UUID uuid = player.getUniqueId();
        unauthenticated.remove(uuid);
        failedAttempts.remove(uuid);
        joinTimes.remove(uuid);
        plugin.getLimboManager().removeCage(player);
        stopBossBar(player);
        stopCountdown(uuid);
        plugin.debugLog(player.getName() + " marked authenticated.");
    }

    /**
     * Full teardown for a leaving player: it also drops the registered cache, the cached session
     * entry and the captcha state, so a rejoin starts from scratch.
     */
    public void cleanupPlayer(Player player) {
        UUID uuid = player.getUniqueId();
        unauthenticated.remove(uuid);
        failedAttempts.remove(uuid);
        joinTimes.remove(uuid);
        isRegisteredCache.remove(uuid);
        plugin.getLimboManager().removeCage(player);
        stopBossBar(player);
        stopCountdown(uuid);
        plugin.getSessionManager().removeFromCache(uuid);
        plugin.getCaptchaManager().clearPlayer(uuid);
    }

    // ─── Register ────────────────────────────────────────────────────────────

    public void register(Player player, String password) {
        MessageUtil mu = plugin.getMessageUtil();

        // Validate password length
        int minLen = plugin.getConfig().getInt("auth.min-password-length", 6);
        int maxLen = plugin.getConfig().getInt("auth.max-password-length", 64);

        UUID uuid = player.getUniqueId();
        String playerName = player.getName();
        // The IP is read now, before the asynchronous chain starts, and stored as the new
        // account's IP.
        String ip = getPlayerIp(player);

        // Length checks (fast fail before async)
        if (password.length() < minLen) {
            mu.send(player, "auth.register-password-too-short",
                    MessageUtil.ph("min", String.valueOf(minLen)));
            playError(player);
            return;
        }
        // Both bounds are inclusive; with the defaults 6 and 64, lengths 6 through 64 pass, and
        // too-short or too-long passwords fail before any database or hashing work.
        if (password.length() > maxLen) {
            mu.send(player, "auth.register-password-too-long",
                    MessageUtil.ph("max", String.valueOf(maxLen)));
            playError(player);
            return;
        }

        // Check if already registered
        plugin.getDatabaseManager().accountExists(uuid).thenAccept(exists -> {
            if (exists) {
                // Player interaction is moved onto the main thread, and isOnline covers a player
                // who left while the lookup was running.
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (player.isOnline()) {
                        mu.send(player, "auth.register-already-registered");
                        playError(player);
                    }
                });
                return;
            }

            // The rounds value is BCrypt's log2 cost factor, so each extra round doubles the
            // hashing time; hashing runs inside the future callback rather than in the caller.
            int rounds = plugin.getConfig().getInt("auth.bcrypt-rounds", 12);
            String hashed = BCrypt.hashpw(password, BCrypt.gensalt(rounds));

            long now = System.currentTimeMillis();
            // A new account gets the current time as both its creation and last-login timestamps.
            PlayerAccount account = new PlayerAccount(uuid, playerName, hashed, ip, now, now, false);

            // onRegistered runs only after the save completes; if the save future fails, thenRun
            // is skipped and the player gets no message.
            plugin.getDatabaseManager().saveAccount(account).thenRun(() -> {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (player.isOnline()) {
                        onRegistered(player);
                    }
                });
            });
        });
    }

    /**
     * Registering does not log the player in: the cache flips to true so the action bar switches
     * from the register tip to the login tip, and the login prompt follows 20 ticks later.
     */
    private void onRegistered(Player player) {
        MessageUtil mu = plugin.getMessageUtil();
        isRegisteredCache.put(player.getUniqueId(), true);
        mu.send(player, "auth.register-success", MessageUtil.ph("player", player.getName()));
        playSuccess(player);

        // Prompt login after delay
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) mu.sendRaw(player, "auth.login-prompt");
        }, 20L);

        plugin.getSpawnManager().teleport(player, SpawnManager.SpawnType.REGISTER);
    }

    // ─── Login ───────────────────────────────────────────────────────────────

    public void login(Player player, String password) {
        MessageUtil mu = plugin.getMessageUtil();
        String ip = getPlayerIp(player);

        // Brute-force check
        Long blockedUntil = bruteforceBlocks.get(ip);
        // Blocks are keyed by IP and checked before any database lookup; remaining is truncated to
        // whole seconds, so 2,500 ms left shows as 2.
        if (blockedUntil != null && System.currentTimeMillis() < blockedUntil) {
            long remaining = (blockedUntil - System.currentTimeMillis()) / 1000;
            mu.send(player, "auth.bruteforce-blocked",
                    MessageUtil.ph("seconds", String.valueOf(remaining)));
            return;
        }

        // A null account means no row exists for this UUID, and the player is told to register.
        plugin.getDatabaseManager().getAccount(player.getUniqueId()).thenAccept(account -> {
            if (account == null) {
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (player.isOnline()) {
                        mu.send(player, "auth.login-not-registered");
                        playError(player);
                    }
                });
                return;
            }

            // BCrypt verification off the main thread
            boolean correct = BCrypt.checkpw(password, account.getHashedPassword());

            // Only the boolean result crosses back to the main thread, where the outcome is
            // applied.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!player.isOnline()) return;

                if (correct) {
                    onLoginSuccess(player, account);
                } else {
                    onLoginFail(player, ip);
                }
            });
        }).exceptionally(error -> {
            // This handler catches failures from the lookup and from the thenAccept callback, such
            // as checkpw throwing on a malformed hash, and sends a generic error instead.
            plugin.getLogger().warning("Login check failed for " + player.getName() + ": " + error.getMessage());
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (player.isOnline()) {
                    mu.send(player, "general.error");
                    playError(player);
                }
            });
            return null;
        });
    }

    /**
     * markAuthenticated runs first so the cage, boss bar and timeout state are gone before the
     * teleport; the updated lastLogin and lastIp are saved without waiting for the result.
     */
    private void onLoginSuccess(Player player, PlayerAccount account) {
        MessageUtil mu = plugin.getMessageUtil();
        markAuthenticated(player);
        plugin.getSessionManager().createSession(player);
        account.setLastLogin(System.currentTimeMillis());
        account.setLastIp(getPlayerIp(player));
        plugin.getDatabaseManager().saveAccount(account);

        mu.send(player, "auth.login-success", MessageUtil.ph("player", player.getName()));
        playSuccess(player);
        SpawnManager sm = plugin.getSpawnManager();
        // Fallback chain: the JOIN spawn, then the RESPAWN spawn when that teleport reports false,
        // and finally the spawn of the first loaded world.
        if (!sm.teleport(player, SpawnManager.SpawnType.JOIN))
            if (!sm.teleport(player, SpawnManager.SpawnType.RESPAWN)) {
                World overworld = Bukkit.getWorlds().get(0);
                player.teleport(overworld.getSpawnLocation());
            }
    }

    /**
     * Example with max-attempts 5: wrong tries one to four show "n of 5"; the fifth makes count 5,
     * which is at least 5, so the IP is blocked for 300 s by default and the player is kicked.
     */
    private void onLoginFail(Player player, String ip) {
        MessageUtil mu = plugin.getMessageUtil();
        UUID uuid = player.getUniqueId();
        int maxAttempts = plugin.getConfig().getInt("auth.max-attempts", 5);

        AtomicInteger attempts = failedAttempts.computeIfAbsent(uuid, k -> new AtomicInteger(0));
        int count = attempts.incrementAndGet();

        if (count >= maxAttempts) {
            long blockSeconds = plugin.getConfig().getLong("auth.bruteforce-block-seconds", 300);
            bruteforceBlocks.put(ip, System.currentTimeMillis() + blockSeconds * 1000);
            // The counter is cleared on block so the player starts again from zero once the block
            // ends.
            failedAttempts.remove(uuid);
            player.kick(mu.getRaw("auth.bruteforce-kick",
                    MessageUtil.ph("seconds", String.valueOf(blockSeconds))));
        } else {
            playError(player);
            mu.send(player, "auth.login-wrong-password",
                    MessageUtil.ph("attempts", String.valueOf(count)),
                    MessageUtil.ph("max", String.valueOf(maxAttempts)));
        }
    }

    // ─── Force authenticate (session restore) ────────────────────────────────

    public void forceAuthenticate(Player player) {
        // Skips the password check but runs the same state cleanup as a normal login and renews
        // the session.
        markAuthenticated(player);
        plugin.getSessionManager().createSession(player);
        plugin.debugLog("Force-authenticated: " + player.getName());
    }

    // ─── Timeout task ────────────────────────────────────────────────────────

    public void startTimeoutTask() {
        int timeoutSeconds = plugin.getConfig().getInt("auth.timeout", 60);
        // A timeout of zero or less disables the whole loop, so no timeout kick happens and the
        // action bar and boss bar progress are never updated.
        if (timeoutSeconds <= 0) return;

        // Runs on the main thread every 20 ticks, starting 20 ticks after scheduling.
        timeoutTask = new BukkitRunnable() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                // Iterates over a snapshot copy, so players added or removed during a pass do not
                // change it.
                for (UUID uuid : new HashSet<>(unauthenticated)) {
                    Player player = Bukkit.getPlayer(uuid);
                    if (player == null || !player.isOnline()) continue;

                    Long joinTime = joinTimes.get(uuid);
                    if (joinTime == null) continue;

                    // Elapsed time is in whole seconds; with a 60 s timeout and a join 45.7 s ago,
                    // elapsed is 45 and remaining 15 (countdown tip), and at 60 s remaining
                    // reaches 0 and the player is kicked.
                    long elapsed = (now - joinTime) / 1000;
                    long remaining = timeoutSeconds - elapsed;

                    if (remaining <= 0) {
                        player.kick(plugin.getMessageUtil().getRaw("auth.timeout-kick"));
                    } else {
                        if (plugin.getConfig().getBoolean("misc.actionbar-tips", true))
                            updateActionBar(player, remaining, timeoutSeconds);
                        updateBossBar(player, remaining, timeoutSeconds);
                    }
                }
            }
        }.runTaskTimer(plugin, 20L, 20L);
    }

    /**
     * The last 15 seconds always show the countdown; before that, the tip depends on the cached
     * registration state, which counts as registered when unknown.
     */
    private void updateActionBar(Player player, long remaining, int total) {
        String key;
        if (remaining <= 15) {
            key = "auth.actionbar-countdown";
        } else {
            boolean registered = isRegisteredCache.getOrDefault(player.getUniqueId(), true);
            key = registered ? "auth.actionbar-login" : "auth.actionbar-register";
        }
        plugin.getMessageUtil().sendActionBarKey(player, key,
                MessageUtil.ph("time", String.valueOf(remaining)));
    }

    private void updateBossBar(Player player, long remaining, int total) {
        BossBar bar = bossBars.get(player.getUniqueId());
        if (bar == null) return;
        // Progress is the fraction of time left, clamped to 0 through 1; for example, 30 of 60
        // seconds gives 0.5.
        float progress = Math.max(0f, Math.min(1f, (float) remaining / total));
        bar.progress(progress);
    }

    // ─── BossBar ─────────────────────────────────────────────────────────────

    private void startBossBar(Player player) {
        String colorStr = plugin.getConfig().getString("bossbar.color", "PURPLE");
        String styleStr = plugin.getConfig().getString("bossbar.style", "SOLID");

        BossBar.Color color;
        try {
            // An unknown color name in the config falls back to PURPLE rather than failing.
            color = BossBar.Color.valueOf(colorStr.toUpperCase());
        } catch (IllegalArgumentException e) {
            color = BossBar.Color.PURPLE;
        }

        BossBar.Overlay overlay;
        try {
            // New API: PROGRESS, NOTCHED_6, NOTCHED_10, NOTCHED_12, NOTCHED_20
            // Old config values SOLID/SEGMENTED_* map to PROGRESS/NOTCHED_*
            overlay = parseOverlay(styleStr);
        } catch (IllegalArgumentException e) {
            // Any style that parseOverlay cannot map falls back to a plain progress bar.
            overlay = BossBar.Overlay.PROGRESS;
        }

        Component name = miniMessage.deserialize(
                "<gradient:#a855f7:#6366f1><bold>ZoiLogin</bold></gradient>" +
                " <bold><gray>— Please authenticate</gray></bold>");

        BossBar bar = BossBar.bossBar(name, 1.0f, color, overlay);
        // The bar is stored per UUID so stopBossBar can find and hide it later.
        bossBars.put(player.getUniqueId(), bar);
        player.showBossBar(bar);
    }

    private void stopBossBar(Player player) {
        // Removing before hiding means a second call finds nothing and does nothing.
        BossBar bar = bossBars.remove(player.getUniqueId());
        if (bar != null) player.hideBossBar(bar);
    }

    /**
     * Example: "segmented_10" becomes "SEGMENTED_10" and then "NOTCHED_10", and "solid" becomes
     * "PROGRESS"; a name that still matches no constant makes valueOf throw
     * IllegalArgumentException, which the caller catches.
     */
    private BossBar.Overlay parseOverlay(String style) {
        // Accept both old (SEGMENTED_6) and new (NOTCHED_6) naming
        String normalized = style.toUpperCase(Locale.ROOT)
                .replace("SOLID", "PROGRESS")
                .replace("SEGMENTED_", "NOTCHED_");
        return BossBar.Overlay.valueOf(normalized);
    }

    // ─── Countdown ───────────────────────────────────────────────────────────

    private void stopCountdown(UUID uuid) {
        // Removes and cancels the task if one is stored under this UUID; otherwise it does
        // nothing.
        BukkitTask task = countdownTasks.remove(uuid);
        if (task != null) task.cancel();
    }

    // ─── Sounds ──────────────────────────────────────────────────────────────

    private void playSuccess(Player player) {
        // Sounds are looked up by Bukkit Sound enum name; a name that matches no constant is
        // silently skipped.
        if (!plugin.getConfig().getBoolean("sounds.enabled", true)) return;
        String soundName = plugin.getConfig().getString("sounds.login-success", "ENTITY_PLAYER_LEVELUP");
        try {
            player.playSound(player.getLocation(), Sound.valueOf(soundName), 1f, 1f);
        } catch (IllegalArgumentException ignored) {}
    }

    private void playError(Player player) {
        if (!plugin.getConfig().getBoolean("sounds.enabled", true)) return;
        String soundName = plugin.getConfig().getString("sounds.login-fail", "ENTITY_VILLAGER_NO");
        try {
            player.playSound(player.getLocation(), Sound.valueOf(soundName), 1f, 1f);
        } catch (IllegalArgumentException ignored) {}
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────

    private String getPlayerIp(Player player) {
        // Players without an address all get the same key "unknown", which is used for brute-force
        // blocks and stored as the account IP.
        if (player.getAddress() == null) return "unknown";
        return player.getAddress().getAddress().getHostAddress();
    }

    // ─── Shutdown ────────────────────────────────────────────────────────────

    public void shutdown() {
        // Clears tracking state after stopping the loop, so every player counts as authenticated
        // afterwards.
        if (timeoutTask != null) timeoutTask.cancel();
        unauthenticated.clear();
        bossBars.clear();
        joinTimes.clear();
    }
}
