// Stand-in for the Paper server: the sounds named in ZoiLogin's config.yml.
package org.bukkit;

public enum Sound { ENTITY_PLAYER_LEVELUP, ENTITY_VILLAGER_NO }
