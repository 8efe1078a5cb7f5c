// Stand-in for the Paper/Bukkit API: a position in a world.
package org.bukkit;

public record Location(World world, int x, int y, int z, float yaw) {
    public int getBlockX() { return x; }
    public int getBlockY() { return y; }
    public int getBlockZ() { return z; }
}
