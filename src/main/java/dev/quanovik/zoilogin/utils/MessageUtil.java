package dev.quanovik.zoilogin.utils;

import dev.quanovik.zoilogin.ZoiLogin;

import java.io.File;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Reads messages.yml from the data folder and sends its MiniMessage texts.
 * A key missing from the file is shown as the key itself.
 */
public class MessageUtil {

    private final ZoiLogin plugin;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    private FileConfiguration messages;

    public MessageUtil(ZoiLogin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        messages = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml"));
    }

    public Component getRaw(String key, TagResolver... resolvers) {
        return miniMessage.deserialize(messages.getString(key, key), resolvers);
    }

    /** Sends the message with the prefix in front. */
    public void send(CommandSender sender, String key, TagResolver... resolvers) {
        sender.sendMessage(getRaw("prefix").append(getRaw(key, resolvers)));
    }

    public void sendRaw(CommandSender sender, String key, TagResolver... resolvers) {
        sender.sendMessage(getRaw(key, resolvers));
    }

    public void sendActionBarKey(Player player, String key, TagResolver... resolvers) {
        player.sendActionBar(getRaw(key, resolvers));
    }

    /** A placeholder whose value is shown as plain text, never parsed as MiniMessage. */
    public static TagResolver ph(String name, String value) {
        return Placeholder.unparsed(name, value);
    }

    public static TagResolver placeholders(Map<String, String> values) {
        TagResolver.Builder builder = TagResolver.builder();
        values.forEach((name, value) -> builder.resolver(ph(name, value)));
        return builder.build();
    }
}
