/*
 * Runs DuneClans from the classes folder inside StandInServer against MariaDB, with each test
 * first seeding a fresh clan and one kit blueprint priced at 20. Tests move through the chat menus
 * by command and click, then check printed lines, item data in inventories and rows in the wallet,
 * ledger and order tables. step records the line count before an action, so each assertion sees
 * only what that action printed. member builds players with an optional clan role, wallet and
 * faction row.
 */
package com.welvelio.clans;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Stream;

import net.kyori.adventure.text.TextComponent;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** DuneClans from target/classes in the stand-in server, with the DuneCore stand-in and MariaDB. */
class DuneClansTest {
    /**
     * Every clan page prints this title, so steps wait for it as the sign that a page was shown.
     */
    private static final String MENU = "Imperial Clan Shop";
    @TempDir Path dir;
    private StandInServer server;
    private JavaPlugin plugin;
    /**
     * Random ids keep one test's rows apart from other tests and runs; tag is T plus the first
     * five characters of the clan id.
     */
    private final String clan = UUID.randomUUID().toString(), kit = UUID.randomUUID().toString(), tag = "T" + clan.substring(0, 5);

    static String env(String name) { String v = System.getenv(name); assertNotNull(v, name + " must name the test MariaDB"); return v; }

    /** Runs one statement; returns the first column of its first row, if any. */
    static String sql(String q, Object... args) throws SQLException {
        try (Connection c = DriverManager.getConnection(env("MYSQL_TEST_URL"), env("MYSQL_TEST_USER"), env("MYSQL_TEST_PASSWORD"));
             PreparedStatement s = c.prepareStatement(q)) {
            for (int i = 0; i < args.length; i++) s.setObject(i + 1, args[i]);
            // execute returns false when the statement gives an update count rather than rows, so
            // inserts and updates return null.
            if (!s.execute()) return null;
            try (ResultSet r = s.getResultSet()) { return r.next() ? r.getString(1) : null; }
        }
    }

    @BeforeEach void clan() throws Exception {
        // Both inserts fill every column by position and so depend on the tables' column order;
        // the kit is version 1, color #C2B280, lore Dune-born, price 20.
        sql("INSERT INTO dune_clans VALUES(?,'Sand Clan',?,1)", clan, tag);
        sql("INSERT INTO dune_clan_blueprints VALUES(?,?,1,'Sand Walker','#C2B280','[\"Dune-born\"]',20)", kit, clan);
    }

    private void start() throws Exception {
        Files.createDirectories(dir.resolve("plugins/DuneCore"));
        // Written before start, so the DuneCore config the plugin reads on enable names the test
        // database.
        Files.writeString(dir.resolve("plugins/DuneCore/config.yml"), "database:\n  jdbc-url: '" + env("MYSQL_TEST_URL")
                + "'\n  username: '" + env("MYSQL_TEST_USER") + "'\n  password: '" + env("MYSQL_TEST_PASSWORD") + "'\n");
        server = new StandInServer(dir);
        plugin = server.load(Path.of("classes"));
        server.start();
        server.await(0, "[INFO] [DuneClans] Dunemarks clan bank and kit store ready");
    }

    @AfterEach void stop() { if (server != null) server.stop(); }

    private Player member(String role, String wallet, String faction) throws SQLException {
        // P plus eight characters of a random UUID gives a nine-character name unique to the
        // player.
        Player p = server.join("P" + UUID.randomUUID().toString().substring(0, 8));
        // A null role, wallet or faction leaves that row out; the refusal test uses this for a
        // player linked to nothing.
        if (role != null) sql("INSERT INTO dune_clan_members VALUES(?,?,?)", id(p), clan, role);
        if (wallet != null) sql("INSERT INTO dune_economy_balances VALUES(?,?)", id(p), new BigDecimal(wallet));
        if (faction != null) sql("INSERT INTO dune_players VALUES(?,?)", id(p), faction);
        return p;
    }

    private static String id(Player p) { return p.getUniqueId().toString(); }
    private static String wallet(Player p) throws SQLException { return sql("SELECT balance FROM dune_economy_balances WHERE uuid=?", id(p)); }
    private String bank() throws SQLException { return sql("SELECT balance FROM dune_clan_wallets WHERE clan_id=?", clan); }

    /** Runs the step, waits for a line with the text and returns all printed from the step on. */
    private String step(Runnable step, String text) throws InterruptedException {
        int mark = server.lines().size();
        step.run();
        server.await(mark, text);
        // The lines are joined with newlines, so one contains check covers everything the step
        // printed.
        return String.join("\n", server.lines().subList(mark, server.lines().size()));
    }

    @Test void enableUpgradesOldKitOrdersAndPagesShowTheClan() throws Exception {
        // The old table has cost_spice but no Dunemarks columns; after enable, cost_dunemarks and
        // payment_currency must both exist, listed in name order.
        sql("DROP TABLE IF EXISTS dune_clan_kit_orders");
        sql("CREATE TABLE dune_clan_kit_orders(id VARCHAR(36) PRIMARY KEY,clan_id VARCHAR(36) NOT NULL,player_uuid VARCHAR(36) NOT NULL,"
                + "blueprint_id VARCHAR(36) NOT NULL,blueprint_version BIGINT NOT NULL,cost_spice BIGINT NOT NULL,funding VARCHAR(16) NOT NULL,"
                + "grades_json TEXT NOT NULL,created_at BIGINT NOT NULL) ENGINE=InnoDB");
        start();
        assertEquals("cost_dunemarks,payment_currency", sql("SELECT GROUP_CONCAT(column_name ORDER BY column_name) FROM information_schema.columns"
                + " WHERE table_schema=DATABASE() AND table_name='dune_clan_kit_orders' AND column_name IN ('cost_dunemarks','payment_currency')"));
        Player p = member("member", "25.00", null);
        sql("INSERT INTO dune_clan_wallets VALUES(?,40.00,0)", clan);
        sql("INSERT INTO dune_clan_wallet_ledger VALUES(?,?,?,'deposit',40.00,40.00,0,'seed')", UUID.randomUUID().toString(), clan, id(p));
        String home = step(() -> server.dispatch(p, "duneclan"), MENU);
        for (String s : List.of("[" + tag + "] Sand Clan", "Clan bank: 40.00 Dunemarks", "Your wallet: 25.00 Dunemarks", "» SHOP", "» KITS", "» BANK")) assertTrue(home.contains(s), s);
        for (String page : List.of("SHOP", "KITS")) {
            String shop = step(() -> server.click(p, "» " + page), MENU);
            for (String s : List.of("Sand Walker", "Four-piece set · 20 Dunemarks", "Color: #C2B280", "Dune-born", "» Buy kit — Dunemarks wallet", "» Back")) assertTrue(shop.contains(s), s);
            // A member sees only the wallet purchase on both pages; paying from the clan bank is
            // not offered to this role.
            assertFalse(shop.contains("Buy kit — clan bank"), "a member may not pay from the clan bank");
        }
        String bank = step(() -> server.dispatch(p, "duneclan bank"), MENU);
        // With 25.00 in the wallet the deposits offered include 10.00 and the whole 25.00.
        assertTrue(bank.contains("» Deposit 10.00 Dunemarks") && bank.contains("» Deposit 25.00 Dunemarks"), bank);
        // The seeded ledger row must show as deposit · +40.00 Dunemarks → 40.00.
        assertTrue(step(() -> server.dispatch(p, "duneclan history"), MENU).contains("deposit · +40.00 Dunemarks → 40.00"));
    }

    @Test void memberDepositsAndOfficerWithdrawsDunemarks() throws Exception {
        start();
        Player m = member("member", "250.55", null), o = member("officer", null, null);
        step(() -> server.dispatch(m, "duneclan bank"), MENU);
        step(() -> server.click(m, "Deposit 100.00 Dunemarks"), "Deposit Dunemarks");
        String after = step(() -> server.click(m, "Confirm"), MENU);
        // After the 100.00 deposit the bank reads 100.00, and the member, unlike the officer
        // later, is offered no withdrawal.
        assertTrue(after.contains("Dunemarks bank transfer confirmed.") && after.contains("Clan bank: 100.00") && !after.contains("Withdraw"), after);
        assertTrue(step(() -> server.click(m, "Confirm"), MENU).contains("Clan action could not be confirmed."), "the same Confirm again moves nothing");
        step(() -> server.dispatch(o, "duneclan bank"), MENU);
        step(() -> server.click(o, "Withdraw 10.00 Dunemarks"), "Withdraw Dunemarks");
        step(() -> server.click(o, "Confirm"), MENU);
        // Member 250.55 - 100.00 = 150.55; the officer, who had no wallet row, ends with 10.00;
        // bank 100.00 - 10.00 = 90.00.
        assertEquals(List.of("150.55", "10.00", "90.00"), List.of(wallet(m), wallet(o), bank()));
        // Ordering by balance_after descending lists the deposit (100.00) before the withdrawal
        // (90.00) whatever their timestamps.
        assertEquals("deposit 100.00 100.00 " + id(m) + "|withdraw -10.00 90.00 " + id(o), sql("SELECT GROUP_CONCAT(CONCAT_WS(' ',action,delta,"
                + "balance_after,player_uuid) ORDER BY balance_after DESC SEPARATOR '|') FROM dune_clan_wallet_ledger WHERE clan_id=?", clan));
    }

    /**
     * Opens the shop, picks the named funding source, checks the 20 Dunemarks price on the
     * purchase page and confirms until the delivery line appears.
     */
    private void buy(Player p, String source) throws InterruptedException {
        step(() -> server.dispatch(p, "duneclan shop"), MENU);
        assertTrue(step(() -> server.click(p, "Buy kit — " + source), "Purchase Uncommon Clan Kit").contains("Price: 20 Dunemarks"));
        assertTrue(step(() -> server.click(p, "Confirm"), MENU).contains("Uncommon clan stillsuit kit delivered."));
    }

    @Test void kitPurchasesFromWalletAndClanBankBookTheFeeSplit() throws Exception {
        start();
        // The staff and faction wallets are reset to 0, so the fee shares can be read as absolute
        // balances.
        sql("INSERT INTO dune_staff_bank_wallet VALUES('network',0,0) ON DUPLICATE KEY UPDATE balance=0");
        sql("INSERT INTO dune_faction_bank_wallet VALUES('atreides',0,0) ON DUPLICATE KEY UPDATE balance=0");
        // Atreides and atreides differ only in case, and both purchases must credit the one
        // atreides faction wallet.
        Player m = member("member", "50.00", "Atreides"), o = member("officer", "5.00", "atreides");
        sql("INSERT INTO dune_clan_wallets VALUES(?,100.00,0)", clan);
        buy(m, "Dunemarks wallet");
        buy(o, "clan bank");
        for (Player p : List.of(m, o)) {
            List<ItemStack> items = Arrays.stream(p.getInventory().getStorageContents()).filter(Objects::nonNull).toList();
            // Each buyer gets four pieces named with the clan tag in green (§a), helmet through
            // boots, in storage order.
            assertEquals(Stream.of("helmet", "chestplate", "leggings", "boots").map(s -> "§a[" + tag + "] Sand Walker " + s).toList(),
                    items.stream().map(i -> ((TextComponent) i.getItemMeta().displayName()).content()).toList());
            for (ItemStack i : items) {
                var tags = i.getItemMeta().getPersistentDataContainer();
                assertTrue(i.getType().name().startsWith("LEATHER_"));
                // Each piece carries the clan id and the kit id under the welvelio namespace.
                assertEquals(List.of(clan, kit), List.of(tags.get(new NamespacedKey("welvelio", "clan-id"), PersistentDataType.STRING),
                        tags.get(new NamespacedKey("welvelio", "clan-kit"), PersistentDataType.STRING)));
            }
        }
        // The member pays 50.00 - 20.00 = 30.00; the officer's 5.00 is untouched because the clan
        // bank pays, 100.00 - 20.00 = 80.00.
        assertEquals(List.of("30.00", "5.00", "80.00"), List.of(wallet(m), wallet(o), bank()));
        // Each 20.00 sale gives the faction 3.00 and the server 1.00, so two sales give 6.00 and
        // 2.00.
        assertEquals("6.00", sql("SELECT balance FROM dune_faction_bank_wallet WHERE faction_id='atreides'"));
        assertEquals("2.00", sql("SELECT balance FROM dune_staff_bank_wallet WHERE account_key='network'"));
        // Ordering by funding descending puts wallet before clan-bank; both orders record 20.00 in
        // cost_dunemarks and 0 in cost_spice.
        assertEquals("wallet dunemarks 20.00 0 " + id(m) + "|clan-bank dunemarks 20.00 0 " + id(o), sql("SELECT GROUP_CONCAT(CONCAT_WS(' ',funding,"
                + "payment_currency,cost_dunemarks,cost_spice,player_uuid) ORDER BY funding DESC SEPARATOR '|') FROM dune_clan_kit_orders WHERE blueprint_id=?", kit));
    }

    @Test void changedKitUnlinkedPlayerAndMissingPermissionAreRefused() throws Exception {
        start();
        Player m = member("member", "50.00", "fremen");
        step(() -> server.dispatch(m, "duneclan shop"), MENU);
        step(() -> server.click(m, "Buy kit — Dunemarks wallet"), "Purchase Uncommon Clan Kit");
        // Raising the price after the purchase page opened must make Confirm refuse, so a buyer
        // never pays a price that was not shown.
        sql("UPDATE dune_clan_blueprints SET price_dunemarks=25 WHERE id=?", kit);
        step(() -> server.click(m, "Confirm"), "[" + m.getName() + "] The kit changed. Review its current design and price.");
        // The wallet is unchanged and there is no order row, so the refusal comes before any money
        // moves.
        assertEquals(List.of("50.00", "0"), List.of(wallet(m), sql("SELECT COUNT(*) FROM dune_clan_kit_orders WHERE player_uuid=?", id(m))));
        assertTrue(Arrays.stream(m.getInventory().getStorageContents()).allMatch(Objects::isNull));
        Player stranger = member(null, null, null);
        // A player with no membership row is told to link and join a clan first.
        step(() -> server.dispatch(stranger, "duneclan"), "[" + stranger.getName() + "] Link your Minecraft account and join a clan on the Clan Center first.");
        // With dune.clans.view set false, even a clan member is refused the menu.
        m.addAttachment(plugin, "dune.clans.view", false);
        step(() -> server.dispatch(m, "duneclan"), "[" + m.getName() + "] Clan menu access denied.");
    }
}
