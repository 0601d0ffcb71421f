package dev.quanovik.zoilogin.managers;

import dev.quanovik.zoilogin.ZoiLogin;
import dev.quanovik.zoilogin.models.SpawnPoint;

import java.io.File;
import java.io.IOException;
import java.util.EnumMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Manages all the important server spawn points for the login system.
 */
public class SpawnManager {

    private final ZoiLogin plugin;
    private final File spawnsFile;
    private FileConfiguration spawnsConfig;

    /**
     * Spawn point types.
     */
    public enum SpawnType {
        AUTH,
        FIRSTJOIN,
        JOIN,
        REGISTER,
        RESPAWN;

        /** Returns the YAML key for this spawn type. */
        public String key() {
            return name().toLowerCase();
        }
    }

    /** Cached spawn points keyed by type. */
    private final Map<SpawnType, SpawnPoint> spawns = new EnumMap<>(SpawnType.class);

    public SpawnManager(ZoiLogin plugin) {
        this.plugin = plugin;
        this.spawnsFile = new File(plugin.getDataFolder(), "spawns.yml");
        reload();
    }

    /**
     * (Re)loads all spawn points from spawns.yml.
     */
    public void reload() {
        spawnsConfig = YamlConfiguration.loadConfiguration(spawnsFile);
        spawns.clear();

        for (SpawnType type : SpawnType.values()) {
            String path = "spawns." + type.key();
            if (!spawnsConfig.contains(path)) continue;

            String world = spawnsConfig.getString(path + ".world");
            double x     = spawnsConfig.getDouble(path + ".x");
            double y     = spawnsConfig.getDouble(path + ".y");
            double z     = spawnsConfig.getDouble(path + ".z");
            float yaw    = (float) spawnsConfig.getDouble(path + ".yaw");
            float pitch  = (float) spawnsConfig.getDouble(path + ".pitch");

            spawns.put(type, new SpawnPoint(world, x, y, z, yaw, pitch));
            plugin.debugLog("Loaded spawn: " + type.key() + " @ " + world);
        }
    }

    /**
     * Saves a spawn point to spawns.yml and to the in-memory cache.
     *
     * @param type     which spawn to set
     * @param location the location to save
     */
    public void setSpawn(SpawnType type, Location location) {
        SpawnPoint sp = SpawnPoint.fromLocation(location);
        spawns.put(type, sp);

        String path = "spawns." + type.key();
        spawnsConfig.set(path + ".world", sp.getWorldName());
        spawnsConfig.set(path + ".x",     sp.getX());
        spawnsConfig.set(path + ".y",     sp.getY());
        spawnsConfig.set(path + ".z",     sp.getZ());
        spawnsConfig.set(path + ".yaw",   (double) sp.getYaw());
        spawnsConfig.set(path + ".pitch", (double) sp.getPitch());

        try {
            spawnsConfig.save(spawnsFile);
        } catch (IOException e) {
            plugin.getLogger().severe("Failed to save spawns.yml: " + e.getMessage());
        }
    }

    /**
     * Teleports a player to the specified spawn point.
     * If the point's world is not loaded, falls back to the default world's spawn when enabled in the config.
     *
     * @param player the player to teleport
     * @param type   the spawn type
     * @return true if the player was teleported, false if the point is not set or no fallback was allowed
     */
    public boolean teleport(Player player, SpawnType type) {
        SpawnPoint sp = spawns.get(type);
        if (sp == null) {
            plugin.debugLog("No spawn set for type: " + type.key());
            return false;
        }

        Location loc = sp.toLocation();
        if (loc == null) {
            plugin.getLogger().warning("[SpawnManager] World '" + sp.getWorldName()
                    + "' for spawn type '" + type.key() + "' is not loaded!");
            if (plugin.getConfig().getBoolean("spawn.fallback-to-default-world", true)) {
                loc = Bukkit.getWorlds().get(0).getSpawnLocation();
            } else {
                return false;
            }
        }

        final Location finalLoc = loc;
        if (Bukkit.isPrimaryThread()) {
            player.teleport(finalLoc);
        } else {
            Bukkit.getScheduler().runTask(plugin, () -> player.teleport(finalLoc));
        }
        return true;
    }

    /**
     * Checks if a particular spawn type has been configured.
     */
    public boolean hasSpawn(SpawnType type) {
        return spawns.containsKey(type);
    }

    /**
     * Gets the raw SpawnPoint for the given type (may be {@code null}).
     */
    public SpawnPoint getSpawn(SpawnType type) {
        return spawns.get(type);
    }

    /**
     * Gets all configured spawn points.
     */
    public Map<SpawnType, SpawnPoint> getAllSpawns() {
        return spawns;
    }
}
