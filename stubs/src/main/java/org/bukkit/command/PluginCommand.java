// Stand-in for the Paper/Bukkit API: a command a plug-in declares in its plugin.yml.
package org.bukkit.command;

import org.bukkit.plugin.java.JavaPlugin;

public final class PluginCommand extends Command {
    private final JavaPlugin plugin;
    private CommandExecutor executor;
    public PluginCommand(String name, JavaPlugin plugin) { super(name); this.plugin = plugin; }
    public JavaPlugin getPlugin() { return plugin; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public boolean execute(CommandSender sender, String label, String[] args) {
        return plugin.isEnabled() && executor != null && executor.onCommand(sender, this, label, args);
    }
}
