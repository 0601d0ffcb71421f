/*
 * Bootstraps the plugin. onEnable first creates a shared async thread pool and copies the default
 * files, then builds the message helper, the limbo manager and the database before anything else.
 * If the database fails to start, it disables the plugin and stops. Otherwise it builds the
 * remaining managers, installs the login/register log filter, registers commands and listeners,
 * and starts the auth timeout task. Other classes reach every manager through the static instance
 * and the getters. onDisable checks each field for null because an early abort leaves the later
 * fields unset.
 */
package dev.quanovik.zoilogin;

import dev.quanovik.zoilogin.commands.LoginCommand;
import dev.quanovik.zoilogin.commands.RegisterCommand;
import dev.quanovik.zoilogin.commands.ZoiLoginCommand;
import dev.quanovik.zoilogin.database.DatabaseManager;
import dev.quanovik.zoilogin.gui.SpawnGUI;
import dev.quanovik.zoilogin.listeners.AuthListener;
import dev.quanovik.zoilogin.listeners.ProtectionListener;
import dev.quanovik.zoilogin.managers.AuthManager;
import dev.quanovik.zoilogin.managers.BotProtectionManager;
import dev.quanovik.zoilogin.managers.CaptchaManager;
import dev.quanovik.zoilogin.managers.LimboManager;
import dev.quanovik.zoilogin.managers.PremiumManager;
import dev.quanovik.zoilogin.managers.SessionManager;
import dev.quanovik.zoilogin.managers.SpawnManager;
import dev.quanovik.zoilogin.utils.MessageUtil;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Filter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public final class ZoiLogin extends JavaPlugin {

    /**
     * Set first in onEnable so that getInstance() works for everything built afterwards; it is
     * null before that.
     */
    private static ZoiLogin instance;

    private DatabaseManager databaseManager;
    private AuthManager authManager;
    private SessionManager sessionManager;
    private SpawnManager spawnManager;
    private CaptchaManager captchaManager;
    private BotProtectionManager botProtectionManager;
    private PremiumManager premiumManager;
    private LimboManager limboManager;
    private SpawnGUI spawnGUI;
    private MessageUtil messageUtil;
    private ExecutorService asyncExecutor;

    @Override
    public void onEnable() {
        instance = this;
        // Created before any component is built, so the pool already exists for anything that
        // fetches it through getAsyncExecutor.
        this.asyncExecutor = createAsyncExecutor();

        // Save default configs
        saveDefaultConfig();
        // With replace set to false, files already on disk are kept; only missing ones are written
        // from the jar.
        saveResource("messages.yml", false);
        saveResource("spawns.yml", false);

        // Init message util first
        messageUtil = new MessageUtil(this);

        // Init limbo system before database
        limboManager = new LimboManager(this);

        // Init database
        databaseManager = new DatabaseManager(this);
        // A false result ends startup here, so every manager assigned below stays null.
        if (!databaseManager.init()) {
            getLogger().severe("Failed to initialize database! Disabling ZoiLogin.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // Init all managers
        premiumManager = new PremiumManager(this);
        sessionManager = new SessionManager(this);
        spawnManager = new SpawnManager(this);
        captchaManager = new CaptchaManager(this);
        authManager = new AuthManager(this);
        botProtectionManager = new BotProtectionManager(this);
        spawnGUI = new SpawnGUI(this);

        // Setup log filter to hide login and register commands
        setupLogFilter();

        // Register commands
        getCommand("login").setExecutor(new LoginCommand(this));
        getCommand("register").setExecutor(new RegisterCommand(this));
        ZoiLoginCommand zoiCmd = new ZoiLoginCommand(this);
        getCommand("zoilogin").setExecutor(zoiCmd);
        // One object serves as both executor and tab completer, so both share the same subcommand
        // set.
        getCommand("zoilogin").setTabCompleter(zoiCmd);

        // Register listeners
        getServer().getPluginManager().registerEvents(new AuthListener(this), this);
        getServer().getPluginManager().registerEvents(new ProtectionListener(this), this);

        // Start timeout checker
        authManager.startTimeoutTask();

        getLogger().info("ZoiLogin v" + getDescription().getVersion() + " by ExampleDev enabled!");
    }

    @Override
    public void onDisable() {
        // The database is closed after the managers, and the pool is stopped last with
        // shutdownNow, which interrupts running tasks and drops queued ones.
        if (limboManager != null) limboManager.cleanup();
        if (authManager != null) authManager.shutdown();
        if (sessionManager != null) sessionManager.shutdown();
        if (premiumManager != null) premiumManager.shutdown();
        if (databaseManager != null) databaseManager.shutdown();
        if (asyncExecutor != null) asyncExecutor.shutdownNow();
        getLogger().info("ZoiLogin disabled. Goodbye!");
    }

    /**
     * Only these components reread their settings; the database, premium, auth and limbo managers
     * keep their current state.
     */
    public void reload() {
        reloadConfig();
        messageUtil.reload();
        spawnManager.reload();
        sessionManager.reload();
        captchaManager.reload();
        botProtectionManager.reload();
        getLogger().info("[ZoiLogin] Configuration reloaded.");
    }

    /**
     * Outputs debug information if debug mode is enabled in config.yml.
     */
    public void debugLog(String message) {
        // A missing key counts as false, so debug output stays off unless it is configured.
        if (getConfig().getBoolean("misc.debug", false)) {
            getLogger().log(Level.INFO, "[DEBUG] " + message);
        }
    }

    private ExecutorService createAsyncExecutor() {
        // The pool is clamped to between 2 and 4 threads: 8 cores gives min(4, 8) = 4, and 1 core
        // gives max(2, 1) = 2.
        int threads = Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors()));
        ThreadFactory factory = runnable -> {
            Thread thread = new Thread(runnable, "ZoiLogin-Async");
            // Daemon threads do not keep the JVM alive if tasks are still queued at shutdown.
            thread.setDaemon(true);
            return thread;
        };
        return Executors.newFixedThreadPool(threads, factory);
    }

    public static ZoiLogin getInstance() { return instance; }

    public ExecutorService getAsyncExecutor() { return asyncExecutor; }
    public DatabaseManager getDatabaseManager() { return databaseManager; }
    public AuthManager getAuthManager() { return authManager; }
    public SessionManager getSessionManager() { return sessionManager; }
    public SpawnManager getSpawnManager() { return spawnManager; }
    public CaptchaManager getCaptchaManager() { return captchaManager; }
    public BotProtectionManager getBotProtectionManager() { return botProtectionManager; }
    public PremiumManager getPremiumManager() { return premiumManager; }

    private void setupLogFilter() {
        // Returning false drops the log record; returning true lets it through.
        Filter filter = (LogRecord record) -> {
            String msg = record.getMessage();
            // Records with no message text are always kept.
            if (msg == null) return true;
            // Commands are matched in any case, as the server runs them.
            msg = msg.toLowerCase(Locale.ROOT);
            // Matching is by substring after lowercasing, so "Steve issued server command: /L
            // secret" contains "/l " and is dropped. The short aliases need the trailing space, or
            // commands such as /list would also be hidden.
            return !msg.contains("issued server command: /login") &&
                    !msg.contains("issued server command: /l ") &&
                    !msg.contains("issued server command: /register") &&
                    !msg.contains("issued server command: /reg ");
        };
        // Apply to both the Bukkit and the "Minecraft" loggers
        Bukkit.getLogger().setFilter(filter);
        // setFilter replaces any filter already set on each of these loggers.
        Logger.getLogger("Minecraft").setFilter(filter);
    }

    public LimboManager getLimboManager() { return limboManager; }
    public SpawnGUI getSpawnGUI() { return spawnGUI; }
    public MessageUtil getMessageUtil() { return messageUtil; }
}
