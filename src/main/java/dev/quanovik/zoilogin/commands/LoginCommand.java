package dev.quanovik.zoilogin.commands;

import dev.quanovik.zoilogin.ZoiLogin;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * /login <password> (alias /l).
 */
public class LoginCommand implements CommandExecutor {

    private final ZoiLogin plugin;

    public LoginCommand(ZoiLogin plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            plugin.getMessageUtil().send(sender, "general.player-only");
            return true;
        }
        if (args.length < 1) {
            sender.sendMessage("§cUsage: /login <password>");
            return true;
        }
        plugin.getAuthManager().login(player, args[0]);
        return true;
    }
}
