// Stand-in for the Paper/Bukkit API: one world held in memory for the life of the process, flat
// stone up to y 63 and air above, stored a byte per block in chunks made on first use.
package org.bukkit;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.block.Block;

public final class World {
    private static final int MIN_Y = -64, HEIGHT = 384, GROUND = 63;
    private static final Material[] TYPES = Material.values();
    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final Map<Long, byte[]> chunks = new HashMap<>();
    private final Map<GameRule<?>, Object> rules = new HashMap<>();
    private Location spawn = new Location(this, 0, GROUND + 1, 0, 0f);

    public World(String name) { this.name = name; }
    public String getName() { return name; }
    public UUID getUID() { return uid; }
    public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    public Chunk getChunkAt(int x, int z) { column(x << 4, z << 4); return new Chunk(this, x, z); }

    private byte[] column(int x, int z) {
        return chunks.computeIfAbsent(((long) (x >> 4) << 32) ^ ((z >> 4) & 0xFFFFFFFFL), k -> {
            byte[] blocks = new byte[16 * 16 * HEIGHT];
            Arrays.fill(blocks, 0, 256 * (GROUND - MIN_Y + 1), (byte) Material.STONE.ordinal());
            return blocks;
        });
    }
    private static int index(int x, int y, int z) { return (y - MIN_Y) * 256 + (z & 15) * 16 + (x & 15); }

    public Material getType(int x, int y, int z) {
        return y < MIN_Y || y >= MIN_Y + HEIGHT ? Material.VOID_AIR : TYPES[column(x, z)[index(x, y, z)]];
    }
    public void setType(int x, int y, int z, Material type) {
        if (y >= MIN_Y && y < MIN_Y + HEIGHT) column(x, z)[index(x, y, z)] = (byte) type.ordinal();
    }
    /** The y of the highest block that is not air. */
    public int getHighestBlockYAt(int x, int z) {
        byte[] blocks = column(x, z);
        for (int y = MIN_Y + HEIGHT - 1; y > MIN_Y; y--) if (!TYPES[blocks[index(x, y, z)]].isAir()) return y;
        return MIN_Y;
    }
    public boolean setSpawnLocation(int x, int y, int z, float yaw) { spawn = new Location(this, x, y, z, yaw); return true; }
    public Location getSpawnLocation() { return spawn; }
    public <T> boolean setGameRule(GameRule<T> rule, T value) { rules.put(rule, value); return true; }
    public <T> T getGameRuleValue(GameRule<T> rule) { @SuppressWarnings("unchecked") T value = (T) rules.get(rule); return value; }
    /** The stand-in keeps the world in memory for the life of the process; saving only says so. */
    public void save() { System.out.println("[World] " + name + " saved in memory"); }
}
