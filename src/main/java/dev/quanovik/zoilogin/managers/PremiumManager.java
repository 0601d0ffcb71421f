package dev.quanovik.zoilogin.managers;

import dev.quanovik.zoilogin.ZoiLogin;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Determines whether a player is a legitimate Mojang/Minecraft premium account.
 * <p>
 * Detection strategy (in order):
 * <ol>
 *   <li>If the server itself runs in online-mode => always premium.</li>
 *   <li>Check an in-memory cache.</li>
 *   <li>Query Mojang's public API for the player's name.</li>
 * </ol>
 * Results are cached.
 */
public class PremiumManager {

    private final ZoiLogin plugin;

    /** cache: uuid -> (premium, expiresAt ms) */
    private final Map<UUID, CacheEntry> cache = new ConcurrentHashMap<>();

    private static class CacheEntry {
        final boolean isPremium;
        final long expiresAt;

        CacheEntry(boolean isPremium, long expiresAt) {
            this.isPremium = isPremium;
            this.expiresAt = expiresAt;
        }

        boolean isValid() {
            return System.currentTimeMillis() < expiresAt;
        }
    }

    public PremiumManager(ZoiLogin plugin) {
        this.plugin = plugin;
    }

    /**
     * Checks whether the given player name corresponds to a premium Mojang account.
     *
     * @param uuid   the player's UUID
     * @param name   the player's Minecraft username
     * @return a CompletableFuture that resolves to {@code true} if the player is premium
     */
    public CompletableFuture<Boolean> isPremium(UUID uuid, String name) {
        if (!plugin.getConfig().getBoolean("premium.enabled", true)) {
            return CompletableFuture.completedFuture(false);
        }

        // if the server runs in online mode everyone is authenticated
        if (plugin.getServer().getOnlineMode()) {
            return CompletableFuture.completedFuture(true);
        }

        // check cache first
        CacheEntry cached = cache.get(uuid);
        if (cached != null && cached.isValid()) {
            return CompletableFuture.completedFuture(cached.isPremium);
        }

        // query API async
        return CompletableFuture.supplyAsync(() -> {
            boolean premium = queryMojangApi(name);
            long ttl = plugin.getConfig().getLong("premium.cache-ttl", 3600L) * 1000;
            cache.put(uuid, new CacheEntry(premium, System.currentTimeMillis() + ttl));
            plugin.debugLog("Premium check for " + name + ": " + premium);
            return premium;
        }, plugin.getAsyncExecutor());
    }

    /**
     * Calls the Mojang API to check if a username exists and is associated with a premium account.
     * Any HTTP 200 response means the username belongs to a premium (paid) Mojang account.
     */
    private boolean queryMojangApi(String name) {
        String urlTemplate = plugin.getConfig().getString("premium.api-url",
                "https://api.minecraftservices.com/minecraft/profile/lookup/name/%s");
        int timeout = plugin.getConfig().getInt("premium.api-timeout", 5000);

        HttpURLConnection conn = null;
        try {
            URL url = new URL(String.format(urlTemplate, name));
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setRequestProperty("User-Agent", "ZoiLogin/1.0");

            return conn.getResponseCode() == 200;
        } catch (IOException e) {
            plugin.getLogger().warning("[PremiumManager] Mojang API check failed for " + name + ": " + e.getMessage());
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Invalidates the cache entry for a player, forcing a fresh lookup next time.
     */
    public void invalidateCache(UUID uuid) {
        cache.remove(uuid);
    }

    public void shutdown() {
        cache.clear();
    }
}
