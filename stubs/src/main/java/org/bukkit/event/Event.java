// Stand-in for the Paper server: something that happened, handed to every listener's @EventHandler method for its type.
package org.bukkit.event;

public abstract class Event {
}
