// Stand-in for the Paper/Bukkit API: finds and disables plug-ins.
package org.bukkit.plugin;

import org.bukkit.plugin.java.JavaPlugin;

public interface PluginManager {
    JavaPlugin getPlugin(String name);
    void disablePlugin(JavaPlugin plugin);
}
