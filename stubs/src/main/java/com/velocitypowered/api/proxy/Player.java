// Stand-in for the Velocity API type Player.
package com.velocitypowered.api.proxy;

import java.util.UUID;

import net.kyori.adventure.text.Component;

public interface Player {
    UUID getUniqueId();
    /** False once the player has left or was disconnected. */
    boolean isActive();
    void disconnect(Component reason);
}
