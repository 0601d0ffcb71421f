package dev.quanovik.zoilogin.managers;

import dev.quanovik.zoilogin.ZoiLogin;
import dev.quanovik.zoilogin.models.PlayerSession;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Manages player sessions.
 */
public class SessionManager {

    private final ZoiLogin plugin;

    /** In-memory cache: UUID -> PlayerSession */
    private final Map<UUID, PlayerSession> sessionCache = new ConcurrentHashMap<>();

    public SessionManager(ZoiLogin plugin) {
        this.plugin = plugin;
    }

    /**
     * Does nothing; sessions are loaded on demand.
     */
    public void reload() {
        // the in-memory cache fills as sessions are looked up or created
    }

    /**
     * Checks asynchronously whether the player has a valid session.
     */
    public CompletableFuture<Boolean> hasValidSession(UUID uuid, String currentIp) {
        if (!plugin.getConfig().getBoolean("sessions.enabled", true)) {
            return CompletableFuture.completedFuture(false);
        }

        // check cache
        PlayerSession cached = sessionCache.get(uuid);
        if (cached != null) {
            return CompletableFuture.completedFuture(isSessionValid(cached, currentIp));
        }

        return plugin.getDatabaseManager().getSession(uuid).thenApply(session -> {
            if (session == null) return false;
            boolean valid = isSessionValid(session, currentIp);
            if (valid) {
                sessionCache.put(uuid, session);
            } else {
                // expired or IP changed, delete it
                plugin.getDatabaseManager().deleteSession(uuid);
            }
            return valid;
        });
    }

    private boolean isSessionValid(PlayerSession session, String currentIp) {
        if (!session.isValid()) return false;

        if (plugin.getConfig().getBoolean("sessions.require-same-ip", true)) {
            return session.getIp().equals(currentIp);
        }
        return true;
    }

    /**
     * Creates a new session for the player.
     */
    public void createSession(Player player) {
        if (!plugin.getConfig().getBoolean("sessions.enabled", true)) return;

        long timeoutSeconds = plugin.getConfig().getLong("sessions.timeout", 3600);
        if (timeoutSeconds <= 0) return;

        long now = System.currentTimeMillis();
        long expires = now + (timeoutSeconds * 1000L);
        String ip = getPlayerIp(player);

        PlayerSession session = new PlayerSession(player.getUniqueId(), ip, now, expires);
        sessionCache.put(player.getUniqueId(), session);
        plugin.getDatabaseManager().saveSession(session);

        plugin.debugLog("Session created for " + player.getName() + " (expires in " + timeoutSeconds + "s)");
    }

    /**
     * Invalidates the session for a player, both cached and stored.
     */
    public void invalidateSession(UUID uuid) {
        sessionCache.remove(uuid);
        plugin.getDatabaseManager().deleteSession(uuid);
    }

    /**
     * Removes a cached session.
     * The DB-stored session remains valid for future reconnections.
     */
    public void removeFromCache(UUID uuid) {
        sessionCache.remove(uuid);
    }

    /**
     * Checks synchronously, using only the cache, whether the player's session can be restored.
     */
    public boolean canRestore(Player player) {
        if (!plugin.getConfig().getBoolean("sessions.enabled", true)) return false;

        PlayerSession cached = sessionCache.get(player.getUniqueId());
        if (cached == null) return false;

        return isSessionValid(cached, getPlayerIp(player));
    }

    /**
     * Restores a player's session. Marks them as authenticated and teleports.
     */
    public void restoreSession(Player player) {
        plugin.getAuthManager().markAuthenticated(player);
        plugin.debugLog("Restored session for " + player.getName());

        SpawnManager sm = plugin.getSpawnManager();
        if (!sm.teleport(player, SpawnManager.SpawnType.JOIN)) {
            if (!sm.teleport(player, SpawnManager.SpawnType.RESPAWN)) {
                World overworld = Bukkit.getWorlds().get(0);
                player.teleport(overworld.getSpawnLocation());
            }
        }
    }

    private String getPlayerIp(Player player) {
        if (player.getAddress() == null) return "unknown";
        return player.getAddress().getAddress().getHostAddress();
    }

    public void shutdown() {
        sessionCache.clear();
    }
}
