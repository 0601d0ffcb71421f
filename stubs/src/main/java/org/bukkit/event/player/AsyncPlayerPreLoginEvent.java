// Stand-in for the Paper server: a connection asks to log in, before any player exists.
package org.bukkit.event.player;

import java.net.InetAddress;

import net.kyori.adventure.text.Component;

import org.bukkit.event.Event;

/**
 * Holds only the address; Paper's event also gives the name and UUID.
 */
public class AsyncPlayerPreLoginEvent extends Event {
    public enum Result { ALLOWED, KICK_OTHER }

    private final InetAddress ipAddress;
    private Result result = Result.ALLOWED;
    private Component message = Component.empty();

    public AsyncPlayerPreLoginEvent(InetAddress ipAddress) { this.ipAddress = ipAddress; }

    public InetAddress getAddress() { return ipAddress; }
    public Result getLoginResult() { return result; }
    public Component kickMessage() { return message; }

    public void disallow(Result result, Component message) {
        this.result = result;
        this.message = message;
    }
}
