// Stand-in for the Paper/Bukkit API: one block position of a world.
package org.bukkit.block;

import org.bukkit.Material;
import org.bukkit.World;

public record Block(World world, int x, int y, int z) {
    public Material getType() { return world.getType(x, y, z); }
    public void setType(Material type) { world.setType(x, y, z, type); }
    public void setType(Material type, boolean applyPhysics) { world.setType(x, y, z, type); }
}
