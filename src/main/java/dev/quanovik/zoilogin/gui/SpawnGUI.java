package dev.quanovik.zoilogin.gui;

import dev.quanovik.zoilogin.ZoiLogin;
import dev.quanovik.zoilogin.managers.SpawnManager;
import dev.quanovik.zoilogin.models.SpawnPoint;
import dev.quanovik.zoilogin.utils.MessageUtil;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The /zoilogin spawn menu: one item per spawn type, in enum order; clicking one sets that spawn
 * at the clicker's location.
 */
public class SpawnGUI implements InventoryHolder, Listener {

    private final ZoiLogin plugin;

    public SpawnGUI(ZoiLogin plugin) {
        this.plugin = plugin;
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    public void open(Player player) {
        player.openInventory(getInventory());
    }

    /** A fresh menu showing the spawn points as they are now. */
    @Override
    public Inventory getInventory() {
        SpawnManager.SpawnType[] types = SpawnManager.SpawnType.values();
        Inventory inventory = Bukkit.createInventory(this, 9, Component.text("ZoiLogin Spawns"));
        for (int slot = 0; slot < types.length; slot++) {
            SpawnPoint point = plugin.getSpawnManager().getSpawn(types[slot]);
            ItemStack item = new ItemStack(Material.COMPASS);
            ItemMeta meta = item.getItemMeta();
            meta.displayName(Component.text(types[slot].key()));
            meta.lore(List.of(Component.text(point != null ? point.toString() : "Not Set")));
            item.setItemMeta(meta);
            inventory.setItem(slot, item);
        }
        return inventory;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (event.getInventory().getHolder() != this) return;
        // Items in the menu never move.
        event.setCancelled(true);
        SpawnManager.SpawnType[] types = SpawnManager.SpawnType.values();
        int slot = event.getRawSlot();
        if (slot < 0 || slot >= types.length || !(event.getWhoClicked() instanceof Player player)) return;
        plugin.getSpawnManager().setSpawn(types[slot], player.getLocation());
        plugin.getMessageUtil().send(player, "spawn.set-success", MessageUtil.ph("type", types[slot].key()));
        player.closeInventory();
    }
}
