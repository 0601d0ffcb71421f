package dev.quanovik.zoilogin.database;

import dev.quanovik.zoilogin.ZoiLogin;
import dev.quanovik.zoilogin.models.PlayerAccount;
import dev.quanovik.zoilogin.models.PlayerSession;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * SQLite storage for accounts and sessions in the plugin's data folder.
 * Every query runs on the plugin's async executor; one connection is shared, one query at a time.
 */
public class DatabaseManager {

    private final ZoiLogin plugin;
    private Connection connection;

    @FunctionalInterface
    private interface Query<T> {
        T run(Connection connection) throws SQLException;
    }

    public DatabaseManager(ZoiLogin plugin) {
        this.plugin = plugin;
    }

    public boolean init() {
        try {
            plugin.getDataFolder().mkdirs();
            File file = new File(plugin.getDataFolder(), "database.db");
            connection = DriverManager.getConnection("jdbc:sqlite:" + file.getAbsolutePath());
            try (Statement statement = connection.createStatement()) {
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS accounts (uuid TEXT PRIMARY KEY,"
                        + " username TEXT NOT NULL, password TEXT NOT NULL, last_ip TEXT,"
                        + " registered_at INTEGER NOT NULL, last_login INTEGER NOT NULL, premium INTEGER NOT NULL)");
                statement.executeUpdate("CREATE TABLE IF NOT EXISTS sessions (uuid TEXT PRIMARY KEY,"
                        + " ip TEXT NOT NULL, created_at INTEGER NOT NULL, expires_at INTEGER NOT NULL)");
            }
            return true;
        } catch (SQLException e) {
            plugin.getLogger().severe("Database error: " + e.getMessage());
            return false;
        }
    }

    public synchronized void shutdown() {
        try {
            if (connection != null) connection.close();
        } catch (SQLException e) {
            plugin.getLogger().warning("Failed to close the database: " + e.getMessage());
        }
    }

    // ─── Accounts ────────────────────────────────────────────────────────────

    public CompletableFuture<Boolean> accountExists(UUID uuid) {
        return async(c -> {
            try (PreparedStatement ps = prepare(c, "SELECT 1 FROM accounts WHERE uuid = ?", uuid.toString());
                 ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        });
    }

    public CompletableFuture<PlayerAccount> getAccount(UUID uuid) {
        return findAccount("SELECT * FROM accounts WHERE uuid = ?", uuid.toString());
    }

    /** Finds an account by its stored name in any case. */
    public CompletableFuture<PlayerAccount> getAccountByName(String name) {
        return findAccount("SELECT * FROM accounts WHERE username = ? COLLATE NOCASE", name);
    }

    /** Inserts the account, or replaces the one with the same UUID. */
    public CompletableFuture<Void> saveAccount(PlayerAccount account) {
        return update("INSERT OR REPLACE INTO accounts (uuid, username, password, last_ip, registered_at, last_login,"
                        + " premium) VALUES (?, ?, ?, ?, ?, ?, ?)",
                account.getUuid().toString(), account.getUsername(), account.getHashedPassword(), account.getLastIp(),
                account.getRegisteredAt(), account.getLastLogin(), account.isPremium());
    }

    public CompletableFuture<Void> deleteAccount(UUID uuid) {
        return update("DELETE FROM accounts WHERE uuid = ?", uuid.toString());
    }

    // ─── Sessions ────────────────────────────────────────────────────────────

    public CompletableFuture<PlayerSession> getSession(UUID uuid) {
        return async(c -> {
            try (PreparedStatement ps = prepare(c, "SELECT * FROM sessions WHERE uuid = ?", uuid.toString());
                 ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                return new PlayerSession(uuid, rs.getString("ip"), rs.getLong("created_at"), rs.getLong("expires_at"));
            }
        });
    }

    public CompletableFuture<Void> saveSession(PlayerSession session) {
        return update("INSERT OR REPLACE INTO sessions (uuid, ip, created_at, expires_at) VALUES (?, ?, ?, ?)",
                session.getUuid().toString(), session.getIp(), session.getCreatedAt(), session.getExpiresAt());
    }

    public CompletableFuture<Void> deleteSession(UUID uuid) {
        return update("DELETE FROM sessions WHERE uuid = ?", uuid.toString());
    }

    // ─── Helpers ─────────────────────────────────────────────────────────────

    private CompletableFuture<PlayerAccount> findAccount(String sql, String value) {
        return async(c -> {
            try (PreparedStatement ps = prepare(c, sql, value); ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return null;
                return new PlayerAccount(UUID.fromString(rs.getString("uuid")), rs.getString("username"),
                        rs.getString("password"), rs.getString("last_ip"), rs.getLong("registered_at"),
                        rs.getLong("last_login"), rs.getBoolean("premium"));
            }
        });
    }

    private CompletableFuture<Void> update(String sql, Object... values) {
        return async(c -> {
            try (PreparedStatement ps = prepare(c, sql, values)) {
                ps.executeUpdate();
                return null;
            }
        });
    }

    private PreparedStatement prepare(Connection c, String sql, Object... values) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
        return ps;
    }

    private <T> CompletableFuture<T> async(Query<T> query) {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (this) {
                try {
                    return query.run(connection);
                } catch (SQLException e) {
                    plugin.getLogger().warning("Database error: " + e.getMessage());
                    throw new CompletionException(e);
                }
            }
        }, plugin.getAsyncExecutor());
    }
}
