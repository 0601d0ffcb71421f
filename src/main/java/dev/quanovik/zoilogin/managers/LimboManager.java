/*
 * Builds a barrier box around a random point in the world named "world_the_end" and remembers its
 * centre per UUID, so the same blocks can later be set back to air. If that world is not loaded
 * when the manager is constructed, createCage returns null and nothing is built.
 */
package dev.quanovik.zoilogin.managers;

import dev.quanovik.zoilogin.ZoiLogin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Builds and removes barrier cages in the limbo world for unauthenticated players.
 */
public class LimboManager {

    private final ZoiLogin plugin;
    private final Map<UUID, Location> activeCages = new ConcurrentHashMap<>();
    private final World limboWorld;

    public LimboManager(ZoiLogin plugin) {
        this.plugin = plugin;
        this.limboWorld = Bukkit.getWorld("world_the_end");
    }

    public Location createCage(Player player) {
        if (limboWorld == null) return null;
        
        // Pick a random spot far from origin
        double x = 5000 + (Math.random() * 10000);
        double z = 5000 + (Math.random() * 10000);
        Location loc = new Location(limboWorld, x + 0.5, 100, z + 0.5);
        
        buildCage(loc, Material.BARRIER);
        
        activeCages.put(player.getUniqueId(), loc);
        return loc;
    }

    public void removeCage(Player player) {
        Location loc = activeCages.remove(player.getUniqueId());
        if (loc != null) {
            buildCage(loc, Material.AIR);
        }
    }

    /**
     * Sets 34 blocks: a 3x3 floor one block below, the outer ring of 8 at heights 0 and 1, and a
     * 3x3 roof at height 2, which leaves a two-block-tall centre column open for the player.
     */
    private void buildCage(Location loc, Material material) {
        // Floor
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                loc.clone().add(x, -1, z).getBlock().setType(material);
            }
        }
        
        // Walls and roof
        for (int y = 0; y <= 2; y++) {
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    if (y == 2 || Math.abs(x) == 1 || Math.abs(z) == 1) {
                        loc.clone().add(x, y, z).getBlock().setType(material);
                    }
                }
            }
        }
    }

    /**
     * Clears every remembered cage, for example when the plugin shuts down, and then forgets them
     * all.
     */
    public void cleanup() {
        for (Location loc : activeCages.values()) {
            buildCage(loc, Material.AIR);
        }
        activeCages.clear();
    }
}
