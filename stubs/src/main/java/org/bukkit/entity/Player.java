// Stand-in for the Paper server: an online player. What the player would see is printed by stub.StubServer.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

import stub.StubServer;

public class Player extends HumanEntity implements CommandSender {
    private final StubServer server;
    private final String name;
    private final UUID uuid;
    private final InetSocketAddress address;
    private final boolean playedBefore;
    private final Inventory own = new Inventory(null, 36, Component.text("Inventory"));
    private Location location;
    private InventoryView view;

    public Player(StubServer server, String name, UUID uuid, InetSocketAddress address, Location location,
                  boolean playedBefore) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.address = address;
        this.location = location;
        this.playedBefore = playedBefore;
    }

    public UUID getUniqueId() { return uuid; }
    @Override public String getName() { return name; }
    public InetSocketAddress getAddress() { return address; }
    public boolean hasPlayedBefore() { return playedBefore; }
    public boolean isOnline() { return server.getPlayer(uuid) == this; }
    /**
     * Every permission is granted exactly when the player is an operator; Paper also honours
     * permission defaults and grants.
     */
    @Override public boolean hasPermission(String name) { return server.isOp(this.name); }
    public Location getLocation() { return location.clone(); }

    /** The stand-in's own: a walk that no listener cancelled, which the player sees as no teleport. */
    public void moveTo(Location to) { location = to.clone(); }

    /**
     * Always succeeds and fires no PlayerTeleportEvent, whereas Paper fires one that listeners may
     * cancel.
     */
    public boolean teleport(Location to) {
        location = to.clone();
        show("teleport", String.format(Locale.ROOT, "%s %.1f %.1f %.1f",
                to.getWorld().getName(), to.getX(), to.getY(), to.getZ()));
        return true;
    }

    public void kick(Component message) { server.kick(this, message); }
    public void playSound(Location location, Sound sound, float volume, float pitch) { show("sound", sound.name()); }
    @Override public void sendMessage(String message) { show(null, message.replaceAll("§.", "")); }
    @Override public void sendMessage(Component message) { show(null, StubServer.plain(message)); }
    @Override public void sendActionBar(Component message) { show("actionbar", StubServer.plain(message)); }
    @Override public void showBossBar(BossBar bar) { show("bossbar", "shown " + StubServer.plain(bar.name())); }
    @Override public void hideBossBar(BossBar bar) { show("bossbar", "hidden " + StubServer.plain(bar.name())); }

    /**
     * No InventoryOpenEvent is fired, so nothing can stop the opening as in Paper.
     */
    public InventoryView openInventory(Inventory inventory) {
        view = new InventoryView(inventory);
        StringBuilder text = new StringBuilder(StubServer.plain(view.title()));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            Component itemName = item.getItemMeta().displayName();
            text.append(" | ").append(slot).append(' ')
                    .append(itemName == null ? item.getType().name() : StubServer.plain(itemName));
            if (item.getItemMeta().lore() != null) {
                for (Component line : item.getItemMeta().lore()) text.append(" (").append(StubServer.plain(line)).append(')');
            }
        }
        show("inventory", text.toString());
        return view;
    }

    public InventoryView getOpenInventory() { return view != null ? view : new InventoryView(own); }

    /**
     * Fires no InventoryCloseEvent, unlike Paper.
     */
    public void closeInventory() {
        if (view == null) return;
        view = null;
        show("inventory", "closed");
    }

    private void show(String kind, String text) { server.show(name, kind, text); }
}
