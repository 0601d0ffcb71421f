/*
 * Holds one stored account: the uuid and username are fixed at construction, while the password
 * hash, last IP, last login time and premium flag can each be replaced through its setter.
 */
package dev.quanovik.zoilogin.models;

import java.util.UUID;

/**
 * Represents a player account stored in the database.
 */
public class PlayerAccount {

    private final UUID uuid;
    private final String username;
    private String hashedPassword;
    private String lastIp;
    /**
     * Not final, yet no setter writes it, so the constructor is the only place this value is set.
     */
    private long registeredAt;
    private long lastLogin;
    private boolean premium;

    /**
     * Stores every argument exactly as passed, with no checks, so null strings or any timestamp
     * values are kept unchanged.
     */
    public PlayerAccount(UUID uuid, String username, String hashedPassword,
                         String lastIp, long registeredAt, long lastLogin, boolean premium) {
        this.uuid = uuid;
        this.username = username;
        this.hashedPassword = hashedPassword;
        this.lastIp = lastIp;
        this.registeredAt = registeredAt;
        this.lastLogin = lastLogin;
        this.premium = premium;
    }

    public UUID getUuid() { return uuid; }
    public String getUsername() { return username; }
    public String getHashedPassword() { return hashedPassword; }
    public String getLastIp() { return lastIp; }
    public long getRegisteredAt() { return registeredAt; }
    public long getLastLogin() { return lastLogin; }
    public boolean isPremium() { return premium; }

    public void setHashedPassword(String hashedPassword) { this.hashedPassword = hashedPassword; }
    public void setLastIp(String lastIp) { this.lastIp = lastIp; }
    public void setLastLogin(long lastLogin) { this.lastLogin = lastLogin; }
    public void setPremium(boolean premium) { this.premium = premium; }
}
