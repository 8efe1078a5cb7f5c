// Stand-in for the Paper/Bukkit API: whoever runs a command; an Adventure audience, as in Paper.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {
    void sendMessage(String message);
    boolean hasPermission(String name);
    String getName();
}
