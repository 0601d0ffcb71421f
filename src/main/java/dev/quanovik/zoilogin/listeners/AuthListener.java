package dev.quanovik.zoilogin.listeners;

import dev.quanovik.zoilogin.ZoiLogin;
import dev.quanovik.zoilogin.managers.BotProtectionManager;
import dev.quanovik.zoilogin.managers.SpawnManager;
import dev.quanovik.zoilogin.models.SpawnPoint;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;

/**
 * Holds every joining player until they are authenticated: premium players and valid sessions
 * pass at once, everyone else waits at the auth spawn (or in a limbo cage) for a captcha and a
 * /login or /register.
 */
public class AuthListener implements Listener {

    private final ZoiLogin plugin;

    public AuthListener(ZoiLogin plugin) { this.plugin = plugin; }

    @EventHandler
    public void onPreLogin(AsyncPlayerPreLoginEvent event) {
        String ip = event.getAddress().getHostAddress();
        BotProtectionManager bot = plugin.getBotProtectionManager();
        if (!bot.allowJoin(ip)) {
            event.disallow(AsyncPlayerPreLoginEvent.Result.KICK_OTHER,
                    plugin.getMessageUtil().getRaw(bot.getKickMessageKey(ip)));
        }
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        String ip = getPlayerIp(player);
        // hasPlayedBefore is read now: the server counts the player as played once the join is done.
        boolean firstJoin = !player.hasPlayedBefore();
        plugin.getBotProtectionManager().trackConnect(ip);
        plugin.getAuthManager().markUnauthenticated(player);

        plugin.getPremiumManager().isPremium(uuid, player.getName()).thenAccept(premium -> {
            if (premium) {
                Bukkit.getScheduler().runTask(plugin, () -> onPremiumJoin(player));
                return;
            }
            plugin.getSessionManager().hasValidSession(uuid, ip).thenAccept(valid ->
                    Bukkit.getScheduler().runTask(plugin, () -> {
                        // An admin's forcelogin may have come first.
                        if (!player.isOnline() || plugin.getAuthManager().isAuthenticated(player)) return;
                        if (valid) {
                            plugin.getSessionManager().restoreSession(player);
                        } else {
                            holdForAuth(player, firstJoin);
                        }
                    }));
        });
    }

    private void onPremiumJoin(Player player) {
        if (!player.isOnline()) return;
        plugin.getAuthManager().forceAuthenticate(player);
        plugin.getDatabaseManager().getAccount(player.getUniqueId()).thenAccept(account -> {
            if (account != null && !account.isPremium()) {
                account.setPremium(true);
                plugin.getDatabaseManager().saveAccount(account);
            }
        });
    }

    private void holdForAuth(Player player, boolean firstJoin) {
        SpawnManager sm = plugin.getSpawnManager();
        if (!(firstJoin && sm.teleport(player, SpawnManager.SpawnType.FIRSTJOIN))
                && !sm.teleport(player, SpawnManager.SpawnType.AUTH)) {
            Location cage = plugin.getLimboManager().createCage(player);
            if (cage != null) player.teleport(cage);
        }
        if (!plugin.getCaptchaManager().issueCaptcha(player)) sendPrompt(player);
    }

    /** Asks the player to log in or, without an account, to register. */
    private void sendPrompt(Player player) {
        plugin.getDatabaseManager().accountExists(player.getUniqueId()).thenAccept(exists ->
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (player.isOnline()) {
                        plugin.getMessageUtil().sendRaw(player, exists ? "auth.login-prompt" : "auth.register-prompt");
                    }
                }));
    }

    /** While a captcha is pending, chat is its answer. */
    @EventHandler
    public void onChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        if (!plugin.getCaptchaManager().hasPendingCaptcha(player.getUniqueId())) return;
        event.setCancelled(true);
        String answer = event.getMessage();
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (player.isOnline() && plugin.getCaptchaManager().solve(player, answer)) sendPrompt(player);
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        plugin.getAuthManager().cleanupPlayer(player);
        plugin.getBotProtectionManager().trackDisconnect(getPlayerIp(player));
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        SpawnPoint respawn = plugin.getSpawnManager().getSpawn(SpawnManager.SpawnType.RESPAWN);
        Location location = respawn != null ? respawn.toLocation() : null;
        if (location != null) event.setRespawnLocation(location);
    }

    private String getPlayerIp(Player player) {
        return player.getAddress().getAddress().getHostAddress();
    }
}
