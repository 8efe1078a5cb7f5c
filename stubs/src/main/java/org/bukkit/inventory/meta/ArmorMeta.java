// Stand-in for the Paper/Bukkit API: armour meta with its trim.
package org.bukkit.inventory.meta;

public class ArmorMeta extends ItemMeta {
    private String trim;
    @Deprecated public String getTrim() { return trim; }
    public void setTrim(String pattern) { trim = pattern; }
    @Override public String toString() { return super.toString() + "{trim=" + trim + "}"; }
}
