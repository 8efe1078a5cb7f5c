/*
 * Runs the DuneAtelier plugin in a test server against the database named by MYSQL_TEST_*. It
 * checks the menu, kit deliveries, sales progress and treasury-funded rewards by dispatching
 * commands, clicking menu entries and reading rows back. Before each test a DuneCore config with
 * the database credentials is written, the server starts and waits for the delivery-ready line,
 * and a fresh player joins and is registered as Fremen. Sales rows are inserted directly, and
 * single values are read back with one. act marks the log, performs an action and waits for the
 * expected replies.
 */
package com.welvelio.atelier;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** DuneAtelier loaded from target/classes into the stand-in server with the DuneCore stand-in and MariaDB. */
class DuneAtelierTest {
    /**
     * Times are epoch milliseconds. MONDAY is 20,000 whole days, so it is a UTC midnight, and
     * MONDAY + DAY - 1 is the last millisecond of that same UTC day.
     */
    static final long DAY = 86_400_000L, MONDAY = 20_000 * DAY;
    /**
     * A null delivered_at means the sale is still pending; a delivered sale has its completion
     * time here.
     */
    static final String DELIVERED = "SELECT delivered_at FROM dune_kit_sales WHERE id=?";
    @TempDir Path dir;
    StandInServer server;
    JavaPlugin plugin;
    Player p;
    String me;

    /**
     * Fails fast with the variable's name when the database environment is not set.
     */
    static String env(String key) { return Objects.requireNonNull(System.getenv(key), key + " not set"); }
    static Connection db() throws Exception { return DriverManager.getConnection(env("MYSQL_TEST_URL"), env("MYSQL_TEST_USER"), env("MYSQL_TEST_PASSWORD")); }
    static void sql(String sql, Object... args) throws Exception {
        // Binds parameters in order from index 1 on a new connection per call, closing both when
        // done.
        try (Connection c = db(); PreparedStatement q = c.prepareStatement(sql)) { for (int i = 0; i < args.length; i++) q.setObject(i + 1, args[i]); q.executeUpdate(); }
    }
    static Object one(String sql, Object arg) throws Exception {
        // Reads only the first column of the first row and returns the text 'no row' when nothing
        // matches, so a null column is told apart from a missing row.
        try (Connection c = db(); PreparedStatement q = c.prepareStatement(sql)) { q.setObject(1, arg); try (ResultSet r = q.executeQuery()) { return r.next() ? r.getObject(1) : "no row"; } }
    }
    static String id() { return UUID.randomUUID().toString(); }
    /**
     * Inserts one completed sale of quantity 1 under a random id. A delivered sale gets
     * delivered_at equal to its completion time, an undelivered one gets null, and a null redeem
     * means no delivery was requested.
     */
    static String sale(String buyer, String seller, String rarity, long cents, String json, Long redeem, long at, boolean delivered) throws Exception {
        String id = id();
        sql("INSERT INTO dune_kit_sales(id,buyer_uuid,seller_uuid,rarity,quantity,gross_cents,snapshot_json,completed_at,redeem_requested_at,delivered_at) VALUES(?,?,?,?,1,?,?,?,?,?)",
                id, buyer, seller, rarity, cents, json, at, redeem, delivered ? at : null);
        return id;
    }
    /**
     * Design JSON with quality rare, colour #C2B280 and one lore line; RulesTest edits this exact
     * text to make invalid variants.
     */
    static String design(String blueprint, String name) {
        return "{\"blueprintId\":\"" + blueprint + "\",\"quality\":\"rare\",\"color\":\"#C2B280\",\"lore\":[\"Woven in the deep desert.\"],\"name\":\"" + name + "\"}";
    }
    /**
     * A rare sale of 40,000 cents gross, bought by this test's player from a random seller and not
     * yet delivered.
     */
    String paid(String blueprint, String name, Long redeem, long at) throws Exception { return sale(me, id(), "rare", 40_000, design(blueprint, name), redeem, at, false); }
    /** Runs the action, then waits for each text in turn among the lines printed since. */
    void act(Runnable action, String... texts) throws Exception { int mark = server.lines().size(); action.run(); for (String text : texts) server.await(mark, text); }

    @BeforeEach void start() throws Exception {
        Files.createDirectories(dir.resolve("plugins/DuneCore"));
        // DuneCore's config carries the database settings, so this file must exist before the
        // server starts.
        Files.writeString(dir.resolve("plugins/DuneCore/config.yml"), "database:\n  jdbc-url: \"" + env("MYSQL_TEST_URL") + "\"\n  username: \""
                + env("MYSQL_TEST_USER") + "\"\n  password: \"" + env("MYSQL_TEST_PASSWORD") + "\"\n");
        server = new StandInServer(dir);
        plugin = server.load(Path.of("classes"));
        server.start();
        // Tests act only after the plugin has logged that deliveries are ready.
        server.await(0, "Paid kit deliveries ready");
        // A random name per test keeps players and their rows apart while tests share one
        // database.
        p = server.join("A" + id().substring(0, 8));
        me = p.getUniqueId().toString();
        // The faction registered here is the one the delivered pieces later carry in their faction
        // tag.
        sql("INSERT INTO dune_players(uuid,faction) VALUES(?,'Fremen')", me);
    }
    @AfterEach void stop() { server.stop(); }

    @Test void enableLogsTheFactoryCheckAndReady() {
        assertTrue(server.lines().containsAll(List.of("[INFO] [DuneAtelier] 25 faction/rarity factory cases passed; no inventory or balances touched.",
                "[INFO] [DuneAtelier] Paid kit deliveries ready; no starter items or funds generated.")), server.lines().toString());
    }

    @Test void menuListsOnlyPaidUndeliveredOrders() throws Exception {
        paid(id(), "Dune Dancer", null, 1);
        // A second order for the same buyer that is already delivered; it must not appear in the
        // menu.
        sale(me, id(), "rare", 40_000, design(id(), "Old Shroud"), null, 1, true);
        // Waits until the menu's Refresh entry has printed before reading the log.
        act(() -> server.dispatch(p, "duneatelier"), "» Refresh");
        String shown = String.join("\n", server.lines());
        assertTrue(shown.contains("[" + p.getName() + "] Imperial Atelier") && shown.contains("» Receive Dune Dancer (rare - Four pieces - Already paid)"), shown);
        assertFalse(shown.contains("Old Shroud"));
    }

    @Test void receiveDeliversFourDecoratedPiecesOnlyWithFourFreeSlots() throws Exception {
        String blueprint = id(), order = paid(blueprint, "Dune Dancer", null, 1);
        act(() -> server.dispatch(p, "duneatelier"), "Receive Dune Dancer");
        // Filling slots 0 to 32 leaves three of the 36 slots empty, one short of the four the kit
        // needs.
        for (int i = 0; i < 33; i++) p.getInventory().setItem(i, new ItemStack(Material.STONE));
        act(() -> server.click(p, "Receive Dune Dancer"), "Make four empty inventory slots; your paid kit stays pending.");
        // assertNull means the row exists and delivered_at is still null; a missing row would
        // return 'no row'.
        assertNull(one(DELIVERED, order));
        // Clearing all 36 slots makes room for a retry on the same menu entry.
        p.getInventory().setContents(new ItemStack[36]);
        act(() -> server.click(p, "Receive Dune Dancer"), "Your paid kit has been delivered.");
        assertNotNull(one(DELIVERED, order));
        List<ItemStack> got = Arrays.stream(p.getInventory().getContents()).filter(Objects::nonNull).toList();
        // Exactly the four pieces arrive, in helmet, chestplate, leggings, boots order, and
        // nothing else is given.
        assertEquals(List.of(Material.LEATHER_HELMET, Material.LEATHER_CHESTPLATE, Material.LEATHER_LEGGINGS, Material.LEATHER_BOOTS), got.stream().map(ItemStack::getType).toList());
        for (ItemStack item : got) {
            LeatherArmorMeta meta = (LeatherArmorMeta) item.getItemMeta();
            // substring(8) strips LEATHER_ from the material name, so LEATHER_HELMET gives the
            // name 'Dune Dancer helmet'.
            assertEquals(Component.text("Dune Dancer " + item.getType().name().substring(8).toLowerCase(), NamedTextColor.GOLD), meta.displayName());
            // A capitalised quality line comes first, then the design's own lore.
            assertEquals(List.of(Component.text("Quality: Rare", NamedTextColor.GREEN), Component.text("Woven in the deep desert.", NamedTextColor.GRAY)), meta.lore());
            assertEquals(Color.fromRGB(0xC2B280), meta.getColor());
            // Every piece carries four string tags in the welvelio namespace, linking it to its
            // sale, its design, its quality and the buyer's faction.
            for (String[] tag : new String[][] {{"quality", "rare"}, {"kit_sale_id", order}, {"kit_design_id", blueprint}, {"faction", "Fremen"}})
                assertEquals(tag[1], meta.getPersistentDataContainer().get(new NamespacedKey("welvelio", tag[0]), PersistentDataType.STRING));
        }
    }

    @Test void pollDeliversOnlyQueuedOrders() throws Exception {
        // Both orders are undelivered, but only the second has a redeem request time, so only it
        // is due for delivery without the menu.
        String waiting = paid(id(), "Not Asked", null, 1), queued = paid(id(), "Dune Dancer", 2L, 2);
        // No menu is opened: the server ticks for up to 30 seconds until slot 0 fills.
        assertTrue(server.tickUntil(() -> p.getInventory().getItem(0) != null, Duration.ofSeconds(30)));
        assertNotNull(one(DELIVERED, queued));
        assertNull(one(DELIVERED, waiting));
        // Exactly four items, so the unrequested order was not delivered as well.
        assertEquals(4, Arrays.stream(p.getInventory().getContents()).filter(Objects::nonNull).count());
    }

    @Test void loomCountsOneSalePerBuyerPerUtcDay() throws Exception {
        String a = id();
        // Buyer a buys twice within one UTC day, at its first and last millisecond, which counts
        // as one common sale.
        for (long at : new long[] {MONDAY + 1, MONDAY + DAY - 1}) sale(a, me, "common", 10_000, "{}", null, at, true);
        // A second buyer at the start of the same day adds the second common sale, giving 2/3.
        sale(id(), me, "common", 10_000, "{}", null, MONDAY, true);
        // The same buyer on either side of midnight counts twice, giving uncommon 2/5.
        for (long at : new long[] {MONDAY + DAY - 1, MONDAY + DAY}) sale(a, me, "uncommon", 20_000, "{}", null, at, true);
        act(() -> server.dispatch(p, "duneatelier"), "» Refresh");
        // The design entry opens the progress page, which ends with a Back entry.
        act(() -> server.click(p, "The Loom of the Desert"), "» Back");
        List<String> shown = server.lines();
        assertTrue(shown.containsAll(List.of("[" + p.getName() + "] Design: Sandwalker's Weave", "[" + p.getName() + "] common · 2/3 sales · 10.00 Dunemarks · In progress",
                "[" + p.getName() + "] uncommon · 2/5 sales · 25.00 Dunemarks · Locked")), String.join("\n", shown));
    }

    @Test void claimIsPendingWhenShortThenCreditedThenAlreadyClaimed() throws Exception {
        try (Connection c = db()) {
            // The wallet table allows only the 'network' row and a non-negative balance.
            c.createStatement().execute("CREATE TABLE IF NOT EXISTS dune_staff_bank_wallet(account_key VARCHAR(16) PRIMARY KEY,balance DECIMAL(20,2) NOT NULL DEFAULT 0,updated_at BIGINT NOT NULL,CHECK(balance>=0),CHECK(account_key='network')) ENGINE=InnoDB");
            // The ledger's reference column is unique, so each chapter reward can be logged once.
            c.createStatement().execute("CREATE TABLE IF NOT EXISTS dune_staff_bank_ledger(id VARCHAR(36) PRIMARY KEY,player_uuid VARCHAR(36) NOT NULL,action VARCHAR(32) NOT NULL,delta DECIMAL(20,2) NOT NULL,balance_after DECIMAL(20,2) NOT NULL,created_at BIGINT NOT NULL,reference VARCHAR(100) NOT NULL UNIQUE) ENGINE=InnoDB");
        }
        // An upsert, so the test can reset the treasury balance on the same row.
        String treasury = "INSERT INTO dune_staff_bank_wallet(account_key,balance,updated_at) VALUES('network',?,0) ON DUPLICATE KEY UPDATE balance=VALUES(balance)";
        // 9.99 is one cent short of the 10.00 chapter reward.
        sql(treasury, new BigDecimal("9.99"));
        sql("INSERT INTO dune_economy_balances(uuid,balance) VALUES(?,5.00)", me);
        // Three common sales from distinct buyers on one day fill the first chapter, 3/3.
        for (int i = 0; i < 3; i++) sale(id(), me, "common", 10_000, "{}", null, MONDAY, true);
        act(() -> server.dispatch(p, "duneatelier"), "» Refresh");
        act(() -> server.click(p, "The Loom of the Desert"), "» Back");
        act(() -> server.click(p, "Claim A Stitch in the Sand"), "Your reward is pending server treasury funding.", "» Back");
        // No claim row is written while the treasury is short, so the claim can be tried again.
        assertEquals("no row", one("SELECT stage_index FROM dune_kit_arc_claims WHERE player_uuid=?", me));
        sql(treasury, new BigDecimal("100.00"));
        // With 100.00 available the claim moves 10.00: treasury 100.00 - 10.00 = 90.00, player
        // 5.00 + 10.00 = 15.00, and the reward is stored as 1000 cents.
        act(() -> server.click(p, "Claim A Stitch in the Sand"), "Chapter reward transferred from the server treasury.", "common · 3/3 sales · 10.00 Dunemarks · Claimed", "» Back");
        assertEquals(new BigDecimal("90.00"), one("SELECT balance FROM dune_staff_bank_wallet WHERE account_key=?", "network"));
        assertEquals(new BigDecimal("15.00"), one("SELECT balance FROM dune_economy_balances WHERE uuid=?", me));
        assertEquals(1000L, one("SELECT reward_cents FROM dune_kit_arc_claims WHERE player_uuid=? AND stage_index=0", me));
        // The ledger reference is kit-arc:<player>:<chapter>, and the treasury's debit is recorded
        // as a negative delta.
        assertEquals(new BigDecimal("-10.00"), one("SELECT delta FROM dune_staff_bank_ledger WHERE reference=?", "kit-arc:" + me + ":0"));
        // A repeat click is refused, and the unchanged 90.00 below shows no second debit.
        act(() -> server.click(p, "Claim A Stitch in the Sand"), "This chapter reward was already claimed.");
        assertEquals(new BigDecimal("90.00"), one("SELECT balance FROM dune_staff_bank_wallet WHERE account_key=?", "network"));
    }

    @Test void kitsExchangeSendsTheSiteLink() throws Exception {
        act(() -> server.dispatch(p, "duneatelier"), "» Refresh");
        // This entry answers with a clickable open_url action instead of opening another menu.
        act(() -> server.click(p, "Kits Exchange"), "[" + p.getName() + "] Open Kits Exchange [open_url https://cp.sandserver.example/#kits-exchange]");
    }

    @Test void playerWithoutViewPermissionIsRefused() throws Exception {
        // Denying the view permission on the player is enough to refuse the command, even though
        // the player is registered.
        p.addAttachment(plugin, "dune.atelier.view", false);
        act(() -> server.dispatch(p, "duneatelier"), "[" + p.getName() + "] Kits Exchange requires an active shared profile and menu access.");
    }
}
