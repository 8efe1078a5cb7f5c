// Stand-in for the Paper/Bukkit API: a player's 36 storage slots.
package org.bukkit.inventory;

import java.util.HashMap;

public final class PlayerInventory {
    private ItemStack[] slots = new ItemStack[36];

    public ItemStack[] getStorageContents() { return slots.clone(); }
    /**
     * Gives the same 36 slots as getStorageContents, where Paper adds armour and off-hand slots;
     * setContents takes an array of any length as the new slots.
     */
    public ItemStack[] getContents() { return slots.clone(); }
    public void setContents(ItemStack[] items) { slots = items.clone(); }
    public ItemStack getItem(int slot) { return slots[slot]; }
    public void setItem(int slot, ItemStack item) { slots[slot] = item; }

    /** Fills matching stacks first, then empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int n = item.getAmount(), max = item.getType().getMaxStackSize();
            for (int s = 0; s < slots.length && n > 0; s++) {
                if (slots[s] == null || !slots[s].isSimilar(item) || slots[s].getAmount() >= max) continue;
                int k = Math.min(n, max - slots[s].getAmount());
                slots[s].setAmount(slots[s].getAmount() + k);
                n -= k;
            }
            for (int s = 0; s < slots.length && n > 0; s++) {
                if (slots[s] != null && !slots[s].getType().isAir()) continue;
                slots[s] = item.clone();
                slots[s].setAmount(Math.min(n, max));
                n -= slots[s].getAmount();
            }
            if (n > 0) { ItemStack rest = item.clone(); rest.setAmount(n); left.put(i, rest); }
        }
        return left;
    }
}
