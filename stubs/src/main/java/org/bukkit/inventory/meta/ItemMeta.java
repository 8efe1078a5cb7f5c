// Stand-in for the Paper/Bukkit API: an item's name, lore, enchantments, attributes, model and tags.
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta implements Cloneable {
    private Component displayName;
    private List<Component> lore;
    private Map<String, Integer> enchants = new TreeMap<>();
    private Map<String, Double> attributes = new TreeMap<>();
    private PersistentDataContainer data = new PersistentDataContainer();
    private NamespacedKey itemModel;
    private Integer customModelData;

    public static ItemMeta of(Material type) {
        return type.name().startsWith("LEATHER_") ? new LeatherArmorMeta() : new ItemMeta();
    }
    public Component displayName() { return displayName; }
    public void displayName(Component name) { displayName = name; }
    /**
     * Keeps the text as written, § codes included, and null is not read as clearing; Paper parses
     * legacy codes and clears on null.
     */
    public void setDisplayName(String name) { displayName = Component.text(name); }
    public List<Component> lore() { return lore; }
    public void lore(List<Component> lines) { lore = lines == null ? null : List.copyOf(lines); }
    /**
     * Null throws and an empty list is kept, where Bukkit clears the lore for both.
     */
    public void setLore(List<String> lines) { lore = lines.stream().map(l -> (Component) Component.text(l)).toList(); }
    public Map<String, Integer> getEnchants() { return Map.copyOf(enchants); }
    public void addEnchant(String enchantment, int level) { enchants.put(enchantment, level); }
    /** Null when the item has none, as in Paper. */
    public Map<String, Double> getAttributeModifiers() { return attributes.isEmpty() ? null : Map.copyOf(attributes); }
    public void addAttributeModifier(String attribute, double amount) { attributes.put(attribute, amount); }
    public PersistentDataContainer getPersistentDataContainer() { return data; }
    public void setItemModel(NamespacedKey model) { itemModel = model; }
    public void setCustomModelData(Integer value) { customModelData = value; }

    @Override public ItemMeta clone() {
        try {
            ItemMeta copy = (ItemMeta) super.clone();
            copy.enchants = new TreeMap<>(enchants);
            copy.attributes = new TreeMap<>(attributes);
            copy.data = data.copy();
            return copy;
        } catch (CloneNotSupportedException e) { throw new AssertionError(e); }
    }
    @Override public String toString() {
        return "{name=" + displayName + ", lore=" + lore + ", enchants=" + enchants + ", attributes=" + attributes
                + ", tags=" + data + ", model=" + itemModel + ", data=" + customModelData + "}";
    }
}
