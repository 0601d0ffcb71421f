package dev.quanovik.zoilogin.commands;

import dev.quanovik.zoilogin.ZoiLogin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /register <password> <password> (alias /reg). The password is typed twice and both must match.
 */
public class RegisterCommand implements CommandExecutor {

    private final ZoiLogin plugin;

    public RegisterCommand(ZoiLogin plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getMessageUtil().send(sender, "general.player-only");
            return true;
        }
        if (args.length < 2) {
            sender.sendMessage("§cUsage: /register <password> <password>");
            return true;
        }
        if (!args[0].equals(args[1])) {
            plugin.getMessageUtil().send(player, "auth.register-password-mismatch");
            return true;
        }
        plugin.getAuthManager().register(player, args[0]);
        return true;
    }
}
