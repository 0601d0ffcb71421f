/*
 * Immutable session record: the owner's uuid, the IP it is bound to, and its creation and expiry
 * times, all fixed at construction.
 */
package dev.quanovik.zoilogin.models;

import java.util.UUID;

/**
 * Represents an active player session.
 */
public class PlayerSession {

    private final UUID uuid;
    private final String ip;
    private final long createdAt;
    private final long expiresAt;

    public PlayerSession(UUID uuid, String ip, long createdAt, long expiresAt) {
        this.uuid = uuid;
        this.ip = ip;
        this.createdAt = createdAt;
        this.expiresAt = expiresAt;
    }

    public UUID getUuid() { return uuid; }
    public String getIp() { return ip; }
    public long getCreatedAt() { return createdAt; }
    public long getExpiresAt() { return expiresAt; }

    /**
     * Expiry is exclusive: with expiresAt 1000, the session is valid at time 999 but not at 1000.
     */
    public boolean isValid() {
        return System.currentTimeMillis() < expiresAt;
    }
}
