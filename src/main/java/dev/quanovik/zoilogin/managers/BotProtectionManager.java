/*
 * Decides per IP whether a join may go ahead, checking in order a temporary block, the number of
 * open connections from that IP, and the joins counted in the current one-minute window. allowJoin
 * records why it refused in rejectReasons, which getKickMessageKey reads back. trackConnect and
 * trackDisconnect keep the connection count and need to be called in pairs around each connection.
 * allowJoin is synchronized so its window updates run one thread at a time.
 */
package dev.quanovik.zoilogin.managers;

import dev.quanovik.zoilogin.ZoiLogin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Bot and anti-spam protection for join gates.
 * This is not captcha or proof-of-work. It only reduces obvious abuse.
 */
public class BotProtectionManager {

    private final ZoiLogin plugin;

    private final Map<String, RateWindow> joinRates = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> activeConnections = new ConcurrentHashMap<>();
    private final Map<String, Long> blockedIps = new ConcurrentHashMap<>();
    private final Map<String, String> rejectReasons = new ConcurrentHashMap<>();

    public BotProtectionManager(ZoiLogin plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        // No-op; config is read on each check
    }

    /**
     * Example with the defaults: the fourth join within one window makes count 4, which exceeds 3,
     * so the IP is blocked for 30 s and refused.
     */
    public synchronized boolean allowJoin(String ip) {
        if (!plugin.getConfig().getBoolean("bot-protection.enabled", true)) return true;

        Long blockedUntil = blockedIps.get(ip);
        if (blockedUntil != null) {
            if (System.currentTimeMillis() < blockedUntil) {
                rejectReasons.put(ip, "bot-protection.rate-limit-kick");
                return false;
            }
            // Expired blocks are removed lazily, when the IP is next checked.
            blockedIps.remove(ip);
        }

        int maxConnections = plugin.getConfig().getInt("bot-protection.max-same-ip-connections", 3);
        AtomicInteger connections = activeConnections.computeIfAbsent(ip, key -> new AtomicInteger(0));
        if (connections.get() >= maxConnections) {
            rejectReasons.put(ip, "bot-protection.ip-limit-kick");
            return false;
        }

        int maxPerMinute = plugin.getConfig().getInt("bot-protection.max-joins-per-minute", 3);
        RateWindow window = joinRates.computeIfAbsent(ip, key -> new RateWindow());
        long now = System.currentTimeMillis();
        // The window is fixed, not sliding: it resets only once more than 60 s have passed since
        // it started.
        if (now - window.windowStart > 60_000L) {
            window.windowStart = now;
            window.count = 0;
        }
        window.count++;
        if (window.count > maxPerMinute) {
            long blockSeconds = plugin.getConfig().getLong("bot-protection.block-seconds", 30);
            blockedIps.put(ip, now + blockSeconds * 1000L);
            rejectReasons.put(ip, "bot-protection.rate-limit-kick");
            return false;
        }

        rejectReasons.remove(ip);
        return true;
    }

    public void trackConnect(String ip) {
        activeConnections.computeIfAbsent(ip, key -> new AtomicInteger(0)).incrementAndGet();
    }

    public void trackDisconnect(String ip) {
        AtomicInteger count = activeConnections.get(ip);
        if (count == null) return;
        int remaining = count.decrementAndGet();
        // The entry is dropped at zero so the map does not keep idle IPs.
        if (remaining <= 0) activeConnections.remove(ip);
    }

    public boolean isBlocked(String ip) {
        Long blockedUntil = blockedIps.get(ip);
        if (blockedUntil == null) return false;
        if (System.currentTimeMillis() >= blockedUntil) {
            blockedIps.remove(ip);
            return false;
        }
        return true;
    }

    public void blockIp(String ip, long seconds) {
        blockedIps.put(ip, System.currentTimeMillis() + seconds * 1000L);
        rejectReasons.put(ip, "bot-protection.rate-limit-kick");
    }

    public String getKickMessageKey(String ip) {
        // Falls back to the rate-limit message when no reason was recorded for this IP.
        return rejectReasons.getOrDefault(ip, "bot-protection.rate-limit-kick");
    }

    private static final class RateWindow {
        long windowStart = System.currentTimeMillis();
        int count = 0;
    }
}
