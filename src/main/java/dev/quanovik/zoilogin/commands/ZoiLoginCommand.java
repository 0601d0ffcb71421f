/*
 * Handles the admin command and its tab completion. After the permission check, the first argument
 * picks a handler. Every path returns true, so the server never falls back to printing the
 * command's usage text. Spawn subcommands write through SpawnManager, and forcelogin works only on
 * online players. Unregister and info look accounts up by name asynchronously, then move back to
 * the main thread with the scheduler before touching players, messages or the shared date
 * formatter. Autosetup builds a barrier cage in the world named world_the_end and stores its
 * centre as the auth spawn.
 */
package dev.quanovik.zoilogin.commands;

import dev.quanovik.zoilogin.ZoiLogin;
import dev.quanovik.zoilogin.managers.SpawnManager;
import dev.quanovik.zoilogin.models.SpawnPoint;
import dev.quanovik.zoilogin.utils.MessageUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * /zoilogin — Admin command hub.
 *
 * Subcommands:
 *   reload                    — Reload all configs and MessageUtil
 *   spawn set <type>          — Set a spawn point at current location
 *   spawn list                — List all configured spawn points
 *   forcelogin <player>       — Force-authenticate a player
 *   unregister <player>       — Delete a player's account
 *   info <player>             — Show account info for a player
 */
public class ZoiLoginCommand implements CommandExecutor, TabCompleter {

    private final ZoiLogin plugin;
    /**
     * Shared formatter, used only inside runTask callbacks that run on the main server thread, so
     * its calls never overlap.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public ZoiLoginCommand(ZoiLogin plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        MessageUtil mu = plugin.getMessageUtil();

        // The permission check comes before the argument check, so non-admins never see the usage
        // text.
        if (!sender.hasPermission("zoilogin.admin")) {
            mu.send(sender, "general.no-permission");
            return true;
        }

        if (args.length == 0) {
            mu.sendRaw(sender, "admin.usage");
            return true;
        }

        // Lowercased so "RELOAD" and "reload" behave the same; "help" and unknown words both fall
        // through to the usage text.
        switch (args[0].toLowerCase()) {
            case "reload" -> {
                plugin.reload();
                mu.send(sender, "general.reload");
            }
            case "spawn" -> { return handleSpawn(sender, args, mu); }
            case "forcelogin" -> { return handleForceLogin(sender, args, mu); }
            case "unregister" -> { return handleUnregister(sender, args, mu); }
            case "info" -> { return handleInfo(sender, args, mu); }
            case "autosetup" -> { return handleAutoSetup(sender, mu); }
            case "help" -> mu.sendRaw(sender, "admin.usage");
            default -> mu.sendRaw(sender, "admin.usage");
        }
        return true;
    }

    // ── /zoilogin spawn ───────────────────────────────────────────────────────
    private boolean handleSpawn(CommandSender sender, String[] args, MessageUtil mu) {
        // A bare "/zoilogin spawn" opens the GUI for players, while the console, which has no
        // inventory, gets the usage text.
        if (args.length < 2) {
            if (sender instanceof Player player) {
                plugin.getSpawnGUI().open(player);
            } else {
                mu.sendRaw(sender, "admin.usage");
            }
            return true;
        }

        return switch (args[1].toLowerCase()) {
            case "set"  -> handleSpawnSet(sender, args, mu);
            case "list" -> handleSpawnList(sender, mu);
            default     -> {
                mu.sendRaw(sender, "admin.usage");
                yield true;
            }
        };
    }

    private boolean handleSpawnSet(CommandSender sender, String[] args, MessageUtil mu) {
        if (!(sender instanceof Player player)) {
            mu.send(sender, "general.player-only"); return true;
        }
        if (args.length < 3) {
            sender.sendMessage("§cUsage: /zoilogin spawn set <auth|firstjoin|join|register|respawn>");
            return true;
        }

        SpawnManager.SpawnType type;
        try {
            // The argument is upper-cased to match enum names, so "firstjoin" becomes FIRSTJOIN;
            // an unknown name makes valueOf throw IllegalArgumentException.
            type = SpawnManager.SpawnType.valueOf(args[2].toUpperCase());
        } catch (IllegalArgumentException e) {
            sender.sendMessage("§cInvalid spawn type. Valid types: auth, firstjoin, join, register, respawn");
            return true;
        }

        // Stores the player's full current location, including where they face.
        plugin.getSpawnManager().setSpawn(type, player.getLocation());
        mu.send(sender, "spawn.set-success", MessageUtil.ph("type", type.key()));
        return true;
    }

    private boolean handleSpawnList(CommandSender sender, MessageUtil mu) {
        // Types without a stored point are absent, so all.get returns null and formatSpawn shows
        // "Not Set".
        Map<SpawnManager.SpawnType, SpawnPoint> all = plugin.getSpawnManager().getAllSpawns();
        // Placeholder.parsed inserts each string as MiniMessage, so the bold and colour tags from
        // formatSpawn render instead of showing literally.
        TagResolver resolver = TagResolver.builder()
                .resolver(Placeholder.parsed("auth", formatSpawn(all.get(SpawnManager.SpawnType.AUTH))))
                .resolver(Placeholder.parsed("firstjoin", formatSpawn(all.get(SpawnManager.SpawnType.FIRSTJOIN))))
                .resolver(Placeholder.parsed("join", formatSpawn(all.get(SpawnManager.SpawnType.JOIN))))
                .resolver(Placeholder.parsed("register", formatSpawn(all.get(SpawnManager.SpawnType.REGISTER))))
                .resolver(Placeholder.parsed("respawn", formatSpawn(all.get(SpawnManager.SpawnType.RESPAWN))))
                .build();
        mu.sendRaw(sender, "admin.spawn-list", resolver);
        return true;
    }

    private String formatSpawn(SpawnPoint sp) {
        if (sp == null) return "<bold><red>Not Set</red></bold>";
        // SpawnPoint's toString text is also parsed as MiniMessage, since it sits inside the tags.
        return "<bold><green>" + sp.toString() + "</green></bold>";
    }

    // ── /zoilogin forcelogin <player> ─────────────────────────────────────────
    private boolean handleForceLogin(CommandSender sender, String[] args, MessageUtil mu) {
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /zoilogin forcelogin <player>"); return true;
        }

        // Resolves only online players; an offline name gives null and the not-found reply.
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) {
            mu.send(sender, "admin.player-not-found", MessageUtil.ph("target", args[1]));
            return true;
        }

        plugin.getAuthManager().forceAuthenticate(target);
        mu.send(sender, "admin.force-login-success", MessageUtil.ph("target", target.getName()));
        return true;
    }

    // ── /zoilogin unregister <player> ─────────────────────────────────────────
    private boolean handleUnregister(CommandSender sender, String[] args, MessageUtil mu) {
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /zoilogin unregister <player>"); return true;
        }

        String targetName = args[1];
        // The lookup finishes off the command call, so each reply is scheduled back onto the main
        // thread before calling the Bukkit API or sending messages.
        plugin.getDatabaseManager().getAccountByName(targetName).thenAccept(account ->
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (account == null) {
                        mu.send(sender, "admin.player-not-found", MessageUtil.ph("target", targetName));
                        return;
                    }
                    // Both calls use the account's UUID. The reply shows the username as stored,
                    // not as typed.
                    plugin.getDatabaseManager().deleteAccount(account.getUuid());
                    plugin.getSessionManager().invalidateSession(account.getUuid());
                    mu.send(sender, "admin.unregister-success", MessageUtil.ph("target", account.getUsername()));
                }));
        return true;
    }

    // ── /zoilogin info <player> ───────────────────────────────────────────────
    private boolean handleInfo(CommandSender sender, String[] args, MessageUtil mu) {
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /zoilogin info <player>"); return true;
        }

        String targetName = args[1];
        plugin.getDatabaseManager().getAccountByName(targetName).thenAccept(account ->
                Bukkit.getScheduler().runTask(plugin, () -> {
                    if (account == null) {
                        mu.send(sender, "admin.player-not-found", MessageUtil.ph("target", targetName));
                        return;
                    }

                    // Looking up by UUID returns null for offline players, so their session shows
                    // false.
                    Player online = Bukkit.getPlayer(account.getUuid());
                    boolean sessionActive = online != null && plugin.getAuthManager().isAuthenticated(online);

                    // Timestamps are treated as epoch milliseconds for Date, and a missing last IP
                    // is shown as "N/A".
                    TagResolver resolver = MessageUtil.placeholders(stringMap(
                            "target", account.getUsername(),
                            "registered", dateFormat.format(new Date(account.getRegisteredAt())),
                            "last-login", dateFormat.format(new Date(account.getLastLogin())),
                            "last-ip", account.getLastIp() != null ? account.getLastIp() : "N/A",
                            "premium", String.valueOf(account.isPremium()),
                            "session", String.valueOf(sessionActive)));
                    mu.sendRaw(sender, "admin.player-info", resolver);
                }));
        return true;
    }

    private Map<String, String> stringMap(String... entries) {
        // Arguments must come in key/value pairs, so three entries throw. A repeated key keeps its
        // later value, and LinkedHashMap keeps the insertion order.
        if ((entries.length % 2) != 0) {
            throw new IllegalArgumentException("Entries must be key/value pairs");
        }
        Map<String, String> values = new LinkedHashMap<>();
        for (int i = 0; i < entries.length; i += 2) {
            values.put(entries[i], entries[i + 1]);
        }
        return values;
    }

    // ── Tab Complete ──────────────────────────────────────────────────────────
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Non-admins get an empty list, so the subcommands stay hidden from them.
        List<String> completions = new ArrayList<>();
        if (!sender.hasPermission("zoilogin.admin")) return completions;

        // args includes the word being typed, so "/zoilogin sp" gives args ["sp"] of length 1 and
        // suggests "spawn".
        if (args.length == 1) {
            String[] subs = {"reload", "spawn", "autosetup", "forcelogin", "unregister", "info", "help"};
            for (String s : subs) if (s.startsWith(args[0].toLowerCase())) completions.add(s);
        } else if (args.length == 2) {
            if (args[0].equalsIgnoreCase("spawn")) {
                String[] spawnSubs = {"set", "list"};
                for (String s : spawnSubs) if (s.startsWith(args[1].toLowerCase())) completions.add(s);
            } else if (args[0].equalsIgnoreCase("forcelogin") || args[0].equalsIgnoreCase("unregister")
                    || args[0].equalsIgnoreCase("info")) {
                // Names are compared case-insensitively, but the player's actual name is what gets
                // suggested.
                for (Player p : Bukkit.getOnlinePlayers())
                    if (p.getName().toLowerCase().startsWith(args[1].toLowerCase())) completions.add(p.getName());
            }
        } else if (args.length == 3) {
            // Suggestions are each type's key() whose text starts with the lowercased third
            // argument.
            if (args[0].equalsIgnoreCase("spawn") && args[1].equalsIgnoreCase("set")) {
                for (SpawnManager.SpawnType type : SpawnManager.SpawnType.values())
                    if (type.key().startsWith(args[2].toLowerCase())) completions.add(type.key());
            }
        }
        return completions;
    }

    // ── Handle AutoSetup Command ───────────────────────────────────────────────
    private boolean handleAutoSetup(CommandSender sender, MessageUtil mu) {
        // Looked up by this fixed name; if no world with that name is loaded, the result is null
        // and the command reports failure.
        World end = Bukkit.getWorld("world_the_end");
        
        if (end == null) {
            mu.send(sender, "admin.autosetup-fail");
            return true;
        }

        // Build a 5x5 barrier cage at 2000, 100, 2000 in The End
        Location loc = new Location(end, 2000.5, 100, 2000.5);
        
        // Build floor
        for (int x = -2; x <= 2; x++) {
            // The floor is placed at y = 99 across blocks 1998 to 2002 on both x and z, which is
            // 25 barriers.
            for (int z = -2; z <= 2; z++) {
                // Bottom floor
                loc.clone().add(x, -1, z).getBlock().setType(Material.BARRIER);
            }
        }
        
        // Build walls & roof
        for (int y = 0; y <= 2; y++) {
            for (int x = -2; x <= 2; x++) {
                for (int z = -2; z <= 2; z++) {
                    // At y = 100 and 101, only the ring where |x| or |z| is 2 gets barriers (16
                    // per layer). At y = 102 the full 5x5 roof is placed, leaving a 3x3 space two
                    // blocks high inside.
                    if (y == 2) {
                        // Roof
                        loc.clone().add(x, y, z).getBlock().setType(Material.BARRIER);
                    } else {
                        // Side walls (borders only)
                        if (Math.abs(x) == 2 || Math.abs(z) == 2) {
                            loc.clone().add(x, y, z).getBlock().setType(Material.BARRIER);
                        }
                    }
                }
            }
        }

        // Save auth spawn
        Location spawnLoc = loc.clone();
        // Yaw 0 faces south and pitch 0 looks level, so arrivals always face the same way.
        spawnLoc.setYaw(0f);
        spawnLoc.setPitch(0f);
        
        plugin.getSpawnManager().setSpawn(SpawnManager.SpawnType.AUTH, spawnLoc);
        mu.send(sender, "admin.autosetup-success");
        
        // Console senders get only the success message; a player is also moved into the cage.
        if (sender instanceof Player player) {
            player.teleport(spawnLoc);
            sender.sendMessage("§d[ZoiLogin] §fTeleported you to the new Auth Cage for verification.");
        }
        
        return true;
    }
}
