// Stand-in for the Paper server: an entity that can click in inventories.
package org.bukkit.entity;

public abstract class HumanEntity extends Entity {
}
