// Stand-in for the Paper/Bukkit API: the blocks and items the plug-ins and stand-ins use.
package org.bukkit;

public enum Material {
    AIR(0), CAVE_AIR(0), VOID_AIR(0), WATER(1), STONE(2), CHEST(2), SANDSTONE(2), SMOOTH_SANDSTONE(2),
    CUT_SANDSTONE(2), CHISELED_SANDSTONE(2), YELLOW_TERRACOTTA(2), DARK_PRISMARINE(2), GREEN_TERRACOTTA(2),
    TINTED_GLASS(2), SEA_LANTERN(2), SAND(2), POLISHED_DEEPSLATE(2), RED_SANDSTONE(2), BROWN_TERRACOTTA(2),
    CALCITE(2), WAXED_CUT_COPPER(2), STRIPPED_DARK_OAK_LOG(2), DARK_OAK_PLANKS(2), ORANGE_TERRACOTTA(2),
    RED_CONCRETE(2), ORANGE_DYE(3), LEATHER_HELMET(4), LEATHER_CHESTPLATE(4), LEATHER_LEGGINGS(4),
    LEATHER_BOOTS(4), IRON_SWORD(4);

    /** 0 air, 1 a block one can stand in, 2 a solid block, 3 a stackable item, 4 an item that does not stack. */
    private final int kind;
    Material(int kind) { this.kind = kind; }
    public boolean isAir() { return kind == 0; }
    public boolean isSolid() { return kind == 2; }
    public int getMaxStackSize() { return kind == 4 ? 1 : 64; }
}
