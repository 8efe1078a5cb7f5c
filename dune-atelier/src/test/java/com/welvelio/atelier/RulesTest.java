/*
 * Checks DuneAtelier's rules directly, without a running server. It covers design JSON parsing,
 * the claim sequence read from the database, and the kit decoration and verification steps. It
 * reuses DuneAtelierTest's static helpers, so the claims test needs the same MYSQL_TEST_* database
 * with the dune_kit_arc_claims table already present.
 */
package com.welvelio.atelier;

import static com.welvelio.atelier.DuneAtelierTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

class RulesTest {
    @Test void parseRefusesMarkupBadColourUnknownQualityAndLongLore() {
        String ok = design(id(), "Dune Dancer");
        // A valid design parses, and its name survives unchanged.
        assertEquals("Dune Dancer", DeliveryStore.parse(ok).name());
        // Each variant changes one field of a valid design and must fail with its own message. Tag
        // markup and a section-sign colour code in the name are both refused, as are a non-hex
        // colour digit, an unknown quality and seven lore lines. The bad input is used as the
        // failure text.
        for (String[] bad : new String[][] {
                {ok.replace("Dune Dancer", "<red>Dune Dancer"), "Invalid design text"},
                {ok.replace("Dune Dancer", "\u00a7cDune Dancer"), "Invalid design text"},
                {ok.replace("#C2B280", "#C2B28G"), "Invalid color"},
                {ok.replace("\"rare\"", "\"mythic\""), "Invalid quality"},
                {ok.replace("[\"Woven in the deep desert.\"]", "[\"1\",\"2\",\"3\",\"4\",\"5\",\"6\",\"7\"]"), "Invalid lore"}})
            assertEquals(bad[1], assertThrows(IllegalArgumentException.class, () -> DeliveryStore.parse(bad[0])).getMessage(), bad[0]);
    }

    @Test void claimsMustRunWithoutGapFromChapterZero() throws Exception {
        UUID contiguous = UUID.randomUUID(), gap = UUID.randomUUID(), late = UUID.randomUUID();
        // contiguous holds chapters 0 and 1, gap skips chapter 1, and late starts at 1 without 0.
        for (Object[] row : new Object[][] {{contiguous, 0}, {contiguous, 1}, {gap, 0}, {gap, 2}, {late, 1}})
            sql("INSERT INTO dune_kit_arc_claims(player_uuid,stage_index,reward_cents,claimed_at) VALUES(?,?,0,0)", row[0].toString(), row[1]);
        try (Connection c = db()) {
            // Chapters 0 and 1 give 2.
            assertEquals(2, ArcStore.claims(c, contiguous));
            for (UUID player : List.of(gap, late))
                assertEquals("Invalid claim sequence", assertThrows(SQLException.class, () -> ArcStore.claims(c, player)).getMessage());
        }
    }

    @Test void decorateRefusesAKitThatIsNotFourDistinctLeatherPieces() {
        DeliveryStore.Design d = DeliveryStore.parse(design(id(), "Dune Dancer"));
        // Four leather pieces plus an unrelated sword.
        List<Material> full = List.of(Material.LEATHER_HELMET, Material.LEATHER_CHESTPLATE, Material.LEATHER_LEGGINGS, Material.LEATHER_BOOTS, Material.IRON_SWORD);
        // The five-item input still yields four decorated items.
        assertEquals(4, KitFactory.decorate(full.stream().map(ItemStack::new).toList(), d, UUID.randomUUID()).size());
        // subList(1, 5) lacks the helmet, and the second kit repeats the helmet and has no
        // chestplate.
        for (List<Material> kit : List.of(full.subList(1, 5), List.of(Material.LEATHER_HELMET, Material.LEATHER_HELMET, Material.LEATHER_LEGGINGS, Material.LEATHER_BOOTS)))
            assertEquals("Incomplete faction kit", assertThrows(IllegalStateException.class,
                    () -> KitFactory.decorate(kit.stream().map(ItemStack::new).toList(), d, UUID.randomUUID())).getMessage());
    }

    @Test void verifyKeepsOtherPluginsTagsAndRefusesAnOverwrittenSaleTag() {
        DeliveryStore.Design d = DeliveryStore.parse(design(id(), "Dune Dancer"));
        List<ItemStack> base = List.of(Material.LEATHER_HELMET, Material.LEATHER_CHESTPLATE, Material.LEATHER_LEGGINGS, Material.LEATHER_BOOTS).stream().map(ItemStack::new).toList();
        for (ItemStack piece : base) {
            ItemMeta meta = piece.getItemMeta();
            // A tag in another plugin's namespace is set on every piece before verify.
            meta.getPersistentDataContainer().set(new NamespacedKey("other", "level"), PersistentDataType.INTEGER, 3);
            piece.setItemMeta(meta);
        }
        // Verify accepts the pieces while the foreign tag is present.
        KitFactory.verify(base, d);
        ItemMeta meta = base.getFirst().getItemMeta();
        // Writing a welvelio kit_sale_id onto one piece afterwards makes verify refuse the kit.
        meta.getPersistentDataContainer().set(new NamespacedKey("welvelio", "kit_sale_id"), PersistentDataType.STRING, id());
        base.getFirst().setItemMeta(meta);
        assertEquals("Faction authority changed", assertThrows(IllegalStateException.class, () -> KitFactory.verify(base, d)).getMessage());
    }
}
