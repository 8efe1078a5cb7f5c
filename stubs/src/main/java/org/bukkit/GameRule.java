// Stand-in for the Paper/Bukkit API: the game rules the plug-ins set.
package org.bukkit;

public final class GameRule<T> {
    public static final GameRule<Integer> SPAWN_RADIUS = new GameRule<>("spawnRadius");
    private final String name;
    private GameRule(String name) { this.name = name; }
    public String getName() { return name; }
}
