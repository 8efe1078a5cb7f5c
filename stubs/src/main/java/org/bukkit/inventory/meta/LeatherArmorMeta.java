// Stand-in for the Paper/Bukkit API: leather armour meta with its dye colour.
package org.bukkit.inventory.meta;

import org.bukkit.Color;

public final class LeatherArmorMeta extends ArmorMeta {
    private Color color = Color.fromRGB(0xA06540);
    public Color getColor() { return color; }
    public void setColor(Color dye) { color = dye; }
    @Override public String toString() { return super.toString() + "{color=" + color + "}"; }
}
