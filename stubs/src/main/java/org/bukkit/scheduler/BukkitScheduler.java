// Stand-in for the Paper/Bukkit API: runs tasks on the server thread, delays and periods in ticks.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public interface BukkitScheduler {
    BukkitTask runTask(JavaPlugin plugin, Runnable task);
    BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period);
}
