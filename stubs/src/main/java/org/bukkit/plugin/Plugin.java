// Stand-in for the Paper server: a loaded plug-in.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
    void onEnable();
    void onDisable();
}
