// Stand-in for the Paper server: any entity; the stand-in's only entities are players.
package org.bukkit.entity;

public abstract class Entity {
}
