// Stand-in for the Paper/Bukkit API: the handler a plug-in sets on its command.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
