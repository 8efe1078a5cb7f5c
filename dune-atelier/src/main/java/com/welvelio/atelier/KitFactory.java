/*
 * Turns a faction's base kit into four dyed, named and tagged copies for a paid order, and checks
 * that doing so leaves combat data alone. decorate keeps only the leather armour entries, clones
 * each one and sets its colour, name, lore and three persistent tags for quality, order and
 * design. It rejects tiers missing from DeliveryStore.TIERS and any result that is not four
 * distinct item types. verify runs decorate on the same base and compares each result with its
 * original by serialized bytes, attributes, enchantments, trim and string tags.
 */
package com.welvelio.atelier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Color;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ArmorMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.persistence.PersistentDataType;

/** Separates immutable faction combat metadata from generic paid-kit presentation. */
final class KitFactory {
    /**
     * Non-leather entries are skipped, so the base list may hold other items as long as four
     * leather pieces of distinct types remain.
     */
    static List<ItemStack> decorate(List<?> base, DeliveryStore.Design d, UUID order) {
        if (!DeliveryStore.TIERS.contains(d.quality()))
            throw new IllegalArgumentException("Invalid cosmetic rarity");
        List<ItemStack> pieces = new ArrayList<>();
        for (Object value : base) {
            if (!(value instanceof ItemStack original) || !(original.getItemMeta() instanceof LeatherArmorMeta)) continue;
            // Cloning leaves the base kit untouched, and verify checks that byte for byte.
            ItemStack copy = original.clone();
            LeatherArmorMeta meta = (LeatherArmorMeta) copy.getItemMeta();
            // The colour must be # followed by hex digits; substring(1) drops the #, and a
            // malformed value makes parseInt throw, which refuses the delivery.
            meta.setColor(Color.fromRGB(Integer.parseInt(d.color().substring(1), 16)));
            // The name is the design name plus the lower-cased type without its LEATHER_ prefix;
            // for example, LEATHER_BOOTS becomes boots.
            meta.displayName(Component.text(d.name() + " "
                    + copy.getType().name().replace("LEATHER_", "").toLowerCase(Locale.ROOT), NamedTextColor.GOLD));
            // Capitalises each underscore-separated word, so a tier written as a_b becomes A B; an
            // empty segment would make charAt throw.
            String label = Arrays.stream(d.quality().split("_"))
                    .map(s -> Character.toUpperCase(s.charAt(0)) + s.substring(1))
                    .collect(Collectors.joining(" "));
            List<Component> lore = new ArrayList<>();
            lore.add(Component.text("Quality: " + label, NamedTextColor.GREEN));
            for (String line : d.lore()) lore.add(Component.text(line, NamedTextColor.GRAY));
            meta.lore(lore);
            // Quality is the only key that verify lets differ from the original.
            meta.getPersistentDataContainer().set(new NamespacedKey("welvelio", "quality"), PersistentDataType.STRING, d.quality());
            meta.getPersistentDataContainer().set(new NamespacedKey("welvelio", "kit_sale_id"), PersistentDataType.STRING, order.toString());
            meta.getPersistentDataContainer().set(new NamespacedKey("welvelio", "kit_design_id"), PersistentDataType.STRING, d.id());
            copy.setItemMeta(meta);
            pieces.add(copy);
        }
        // Exactly four pieces of four different item types; a duplicate or a missing piece aborts
        // the kit.
        if (pieces.size() != 4 || pieces.stream().map(ItemStack::getType).distinct().count() != 4)
            throw new IllegalStateException("Incomplete faction kit");
        return pieces;
    }

    /**
     * Returns null for meta that isn't armour, so Objects.equals can compare both sides.
     */
    @SuppressWarnings("deprecation")
    static Object trim(ItemMeta meta) {
        return meta instanceof ArmorMeta armor ? armor.getTrim() : null;
    }

    /**
     * Relies on decorate keeping base order, so index i of made matches index i of the filtered
     * originals; decorate's size check guarantees four of each.
     */
    static void verify(List<?> base, DeliveryStore.Design d) {
        List<ItemStack> originals = base.stream()
                .filter(v -> v instanceof ItemStack item && item.getItemMeta() instanceof LeatherArmorMeta)
                .map(v -> (ItemStack) v).toList();
        // The snapshot is taken before decorating, so the byte comparison catches any change made
        // to the base items themselves.
        List<byte[]> before = originals.stream().map(ItemStack::serializeAsBytes).toList();
        List<ItemStack> made = decorate(base, d, UUID.randomUUID());
        for (int i = 0; i < 4; i++) {
            ItemStack original = originals.get(i);
            LeatherArmorMeta originalMeta = (LeatherArmorMeta) original.getItemMeta();
            ItemStack result = made.get(i);
            LeatherArmorMeta resultMeta = (LeatherArmorMeta) result.getItemMeta();
            if (!Arrays.equals(before.get(i), original.serializeAsBytes())
                    || !Objects.equals(originalMeta.getAttributeModifiers(), resultMeta.getAttributeModifiers())
                    || !originalMeta.getEnchants().equals(resultMeta.getEnchants())
                    || !Objects.equals(trim(originalMeta), trim(resultMeta)))
                throw new IllegalStateException("Kit decoration changed base combat properties");
            // Every string-valued tag on the original except quality must appear unchanged on the
            // result; tags of other types are skipped.
            for (NamespacedKey tag : originalMeta.getPersistentDataContainer().getKeys()) {
                if (tag.equals(new NamespacedKey("welvelio", "quality"))) continue;
                String value = originalMeta.getPersistentDataContainer().has(tag, PersistentDataType.STRING)
                        ? originalMeta.getPersistentDataContainer().get(tag, PersistentDataType.STRING) : null;
                if (value != null && !value.equals(resultMeta.getPersistentDataContainer().get(tag, PersistentDataType.STRING)))
                    throw new IllegalStateException("Faction authority changed");
            }
            // Finally confirms that the quality tag holds the requested tier.
            if (!d.quality().equals(resultMeta.getPersistentDataContainer()
                    .get(new NamespacedKey("welvelio", "quality"), PersistentDataType.STRING)))
                throw new IllegalStateException("Quality label mismatch");
        }
    }
}
