// Stand-in for the Paper server: the server as the plug-in sees it; stub.StubServer implements it.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    Logger getLogger();
    PluginManager getPluginManager();
    BukkitScheduler getScheduler();
    boolean getOnlineMode();
    World getWorld(String name);
    List<World> getWorlds();
    Player getPlayer(String name);
    Player getPlayer(UUID id);
    Collection<? extends Player> getOnlinePlayers();
    boolean isPrimaryThread();
    PluginCommand getPluginCommand(String name);
}
