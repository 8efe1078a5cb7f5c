// Stand-in for the Paper/Bukkit API: a stack of items with its meta.
package org.bukkit.inventory;

import java.nio.charset.StandardCharsets;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public final class ItemStack implements Cloneable {
    private final Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }
    public ItemStack(Material type, int amount) { this.type = type; this.amount = amount; }
    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    /**
     * Any set meta counts here, even an empty one, and isSimilar tells such a stack from a bare
     * one; Bukkit counts empty meta as none.
     */
    public boolean hasItemMeta() { return meta != null; }
    /** A copy: changes count once set back with setItemMeta. */
    public ItemMeta getItemMeta() { return meta != null ? meta.clone() : ItemMeta.of(type); }
    public boolean setItemMeta(ItemMeta itemMeta) { meta = itemMeta == null ? null : itemMeta.clone(); return true; }
    public boolean isSimilar(ItemStack other) { return other != null && type == other.type && Objects.equals(String.valueOf(meta), String.valueOf(other.meta)); }
    public byte[] serializeAsBytes() { return toString().getBytes(StandardCharsets.UTF_8); }
    @Override public ItemStack clone() { ItemStack copy = new ItemStack(type, amount); copy.setItemMeta(meta); return copy; }
    @Override public String toString() { return type + " x " + amount + (meta == null ? "" : " " + meta); }
}
