/*
 * Starts DuneBank from the classes folder inside StandInServer, with a temporary server folder
 * whose DuneCore config names the MariaDB from the MYSQL_TEST_* variables. The tests then drive it
 * as players do, by commands and by clicks on chat menu entries, and assert on printed lines and
 * database rows. The static helpers env, db, sql and one are also imported by BankStoreTest. Each
 * test calls start before anything else, and stop runs after every test, whether or not the server
 * started.
 */
package com.welvelio.bank;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** DuneBank loaded from target/classes into the stand-in server with DuneCore and the MariaDB named by MYSQL_TEST_*. */
class DuneBankTest {
    /**
     * A missing variable fails the test with a clear message instead of handing null to the JDBC
     * driver.
     */
    static String env(String key) { String v = System.getenv(key); assertNotNull(v, key + " must name the test MariaDB"); return v; }
    static Connection db() throws SQLException { return DriverManager.getConnection(env("MYSQL_TEST_URL"), env("MYSQL_TEST_USER"), env("MYSQL_TEST_PASSWORD")); }
    /**
     * Parameters bind by position from 1; each call opens and closes its own connection, which
     * commits by default, so the row is visible before the plugin reads it.
     */
    static void sql(String s, Object... a) throws SQLException { try (Connection c = db(); PreparedStatement q = c.prepareStatement(s)) { for (int i = 0; i < a.length; i++) q.setObject(i + 1, a[i]); q.execute(); } }
    static String one(String s, Object... a) throws SQLException {
        // Returns the first column of the first row as text, or null when there is no row; DECIMAL
        // columns come back with their scale, such as 90.00.
        try (Connection c = db(); PreparedStatement q = c.prepareStatement(s)) { for (int i = 0; i < a.length; i++) q.setObject(i + 1, a[i]); try (ResultSet r = q.executeQuery()) { return r.next() ? r.getString(1) : null; } }
    }
    @TempDir Path dir;
    private StandInServer server;
    private JavaPlugin plugin;

    private void start() throws Exception {
        Files.createDirectories(dir.resolve("plugins/DuneCore"));
        // The DuneCore config is written before the server starts, so the plugin finds its
        // database settings when it enables.
        Files.writeString(dir.resolve("plugins/DuneCore/config.yml"), "database:\n  jdbc-url: " + env("MYSQL_TEST_URL") + "\n  username: " + env("MYSQL_TEST_USER") + "\n  password: " + env("MYSQL_TEST_PASSWORD") + "\n");
        server = new StandInServer(dir); plugin = server.load(Path.of("classes")); server.start();
        // await is given 0, so the search starts at the first line printed and the ready line
        // counts even if it was printed before this call.
        server.await(0, "[INFO] [DuneBank] Dunemarks banks ready");
    }
    /**
     * B plus the first 12 hex digits of a random UUID gives a 13-character name, within
     * Minecraft's 16-character limit and new for each join.
     */
    private Player join() { return server.join("B" + UUID.randomUUID().toString().replace("-", "").substring(0, 12)); }
    private String uuid(Player p) { return p.getUniqueId().toString(); }
    /** Runs a command or a click, then ticks until the player is sent a line containing text. */
    private int send(Player p, String command, String text) throws Exception {
        // mark is the line count before the action; waiting from it means an older line with the
        // same text cannot end the wait, and callers pass the returned mark to offers to read only
        // the new lines.
        int mark = server.lines().size();
        // The first 6 characters, "click ", are cut off and the rest is the text of the entry to
        // click.
        if (command.startsWith("click ")) server.click(p, command.substring(6)); else server.dispatch(p, command);
        // Lines sent to a player print as [name] text, so the prefix ties the wait to this player.
        server.await(mark, "[" + p.getName() + "] " + text); return mark;
    }
    /** Presses the newest Confirm, waits for the reply and for the bank menu the transfer reopens. */
    private int confirm(Player p, String reply) throws Exception { int mark = send(p, "click » Confirm", reply); server.await(mark, "[" + p.getName() + "] » Refresh"); return mark; }
    private List<String> offers(int mark) {
        // From an entry such as » Deposit 100.00 Dunemarks it keeps Deposit 100.00, in printed
        // order; lines without such an entry are dropped.
        return server.lines().subList(mark, server.lines().size()).stream().map(Pattern.compile("» ((Deposit|Withdraw) \\S+) Dunemarks")::matcher).filter(Matcher::find).map(m -> m.group(1)).toList();
    }
    @AfterEach void stop() { if (server != null) server.stop(); }

    @Test void enableCreatesTheBankTablesAndTheConsoleIsSentInGame() throws Exception {
        // Dropping the four tables first proves enable creates them; the count then checks all
        // four exist in the current schema.
        sql("DROP TABLE IF EXISTS dune_player_banks, dune_player_bank_ledger, dune_staff_bank_wallet, dune_staff_bank_ledger");
        start();
        assertEquals("4", one("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema=DATABASE() AND table_name IN ('dune_player_banks','dune_player_bank_ledger','dune_staff_bank_wallet','dune_staff_bank_ledger')"));
        int mark = server.lines().size();
        server.dispatch(server.console(), "dunebank");
        // The console gets exactly this one line and no menu.
        assertEquals(List.of("Open your bank in game."), server.lines().subList(mark, server.lines().size()));
    }

    @Test void confirmedDepositAndWithdrawalMoveTheCentsOnce() throws Exception {
        start(); Player p = join();
        sql("INSERT INTO dune_economy_balances(uuid,balance) VALUES(?,250.25)", uuid(p));
        int mark = send(p, "dunebank", "» Refresh");
        assertTrue(server.lines().containsAll(List.of("[" + p.getName() + "] Bank: 0.00 Dunemarks", "[" + p.getName() + "] Your wallet: 250.25 Dunemarks")));
        // With 250.25 in the wallet and 0.00 in the bank, the deposits offered are 10.00, 100.00
        // and the whole wallet, and no withdrawal is offered.
        assertEquals(List.of("Deposit 10.00", "Deposit 100.00", "Deposit 250.25"), offers(mark));
        send(p, "click Deposit 100.00", "» Confirm");
        mark = confirm(p, "Dunemarks transfer confirmed.");
        // After the 100.00 deposit the wallet holds 150.25, so the whole-wallet offer drops to
        // 150.25, and withdrawals of 10.00 and 100.00 appear against the bank's 100.00.
        assertEquals(List.of("Deposit 10.00", "Deposit 100.00", "Deposit 150.25", "Withdraw 10.00", "Withdraw 100.00"), offers(mark));
        // Pressing the same Confirm again must be refused, so one confirmation moves the money
        // once.
        confirm(p, "Transfer could not be confirmed.");
        send(p, "click Withdraw 10.00", "» Confirm");
        confirm(p, "Dunemarks transfer confirmed.");
        confirm(p, "Transfer could not be confirmed.");
        // Bank 100.00 - 10.00 = 90.00; wallet 250.25 - 100.00 + 10.00 = 160.25.
        assertEquals("90.00", one("SELECT balance FROM dune_player_banks WHERE player_uuid=?", uuid(p)));
        assertEquals("160.25", one("SELECT balance FROM dune_economy_balances WHERE uuid=?", uuid(p)));
        // Ordering by created_at, then delta descending, keeps the deposit first even when both
        // rows share a millisecond.
        assertEquals("deposit 100.00 100.00,withdraw -10.00 90.00", one("SELECT GROUP_CONCAT(CONCAT_WS(' ',action,delta,balance_after) ORDER BY created_at,delta DESC) FROM dune_player_bank_ledger WHERE player_uuid=?", uuid(p)));
        // The ledger page shows each row as action | delta DM -> balance after DM.
        send(p, "click Ledger", "withdraw | -10.00 DM -> 90.00 DM");
    }

    @Test void staffBankNeedsViewAndAWithdrawalNeedsManageAndTheStoredRight() throws Exception {
        start(); Player staff = join(), other = join();
        // other is neither op nor listed in dune_staff_bank_access and must be refused before any
        // menu.
        send(other, "staffbank", "Bank menu access denied.");
        server.console("op " + staff.getName());
        // The upsert sets the network wallet to 500 whatever an earlier run left there.
        sql("INSERT INTO dune_staff_bank_wallet(account_key,balance,updated_at) VALUES('network',500,0) ON DUPLICATE KEY UPDATE balance=500");
        sql("INSERT INTO dune_staff_bank_access VALUES(?,1,1,1)", uuid(staff));
        int mark = send(staff, "staffbank", "» Refresh");
        assertTrue(server.lines().contains("[" + staff.getName() + "] Imperial Network Staff Bank"));
        // The offers are 10.00, 100.00 and the whole 500.00, with no deposit entry.
        assertEquals(List.of("Withdraw 10.00", "Withdraw 100.00", "Withdraw 500.00"), offers(mark));
        send(staff, "click Withdraw 100.00", "» Confirm");
        // With dunebank.staff.manage set false, this click is sent without waiting; the right is
        // then given back and can_withdraw cleared in the table, so the next Confirm can only be
        // refused by the stored flag.
        staff.addAttachment(plugin, "dunebank.staff.manage", false);
        server.click(staff, "» Confirm");
        staff.addAttachment(plugin, "dunebank.staff.manage", true);
        sql("UPDATE dune_staff_bank_access SET can_withdraw=0 WHERE player_uuid=?", uuid(staff));
        // After the refusal the reopened menu offers nothing, and the staff wallet must still hold
        // 500.00.
        assertEquals(List.of(), offers(confirm(staff, "Transfer could not be confirmed.")));
        assertEquals("500.00", one("SELECT balance FROM dune_staff_bank_wallet"));
        sql("UPDATE dune_staff_bank_access SET can_withdraw=1 WHERE player_uuid=?", uuid(staff));
        // With can_withdraw back at 1 the same Confirm succeeds, so the refusals did not use it
        // up: 500.00 - 100.00 leaves 400.00, and the staff member's wallet row, never inserted
        // here, reads 100.00.
        confirm(staff, "Dunemarks transfer confirmed.");
        assertEquals("400.00", one("SELECT balance FROM dune_staff_bank_wallet"));
        assertEquals("100.00", one("SELECT balance FROM dune_economy_balances WHERE uuid=?", uuid(staff)));
    }

    @Test void factionTreasuryShowsItsLedgerOrAsksForAFaction() throws Exception {
        start(); Player p = join(), none = join();
        // The faction tables are created only if absent, with the columns the inserts below fill;
        // the CHECK keeps a faction balance from going below zero.
        sql("CREATE TABLE IF NOT EXISTS dune_faction_bank_wallet(faction_id VARCHAR(32) PRIMARY KEY,balance DECIMAL(20,2) NOT NULL DEFAULT 0,updated_at BIGINT NOT NULL,CHECK(balance>=0)) ENGINE=InnoDB");
        sql("CREATE TABLE IF NOT EXISTS dune_faction_bank_ledger(id VARCHAR(36) PRIMARY KEY,faction_id VARCHAR(32) NOT NULL,player_uuid VARCHAR(36) NOT NULL,action VARCHAR(32) NOT NULL,delta DECIMAL(20,2) NOT NULL,balance_after DECIMAL(20,2) NOT NULL,created_at BIGINT NOT NULL,reference VARCHAR(100) NOT NULL UNIQUE) ENGINE=InnoDB");
        // The player's faction is stored as Fremen while the wallet and ledger rows use fremen,
        // and the page must still find them.
        sql("INSERT INTO dune_players(uuid,faction) VALUES(?,'Fremen')", uuid(p));
        sql("INSERT INTO dune_faction_bank_wallet VALUES('fremen',1234.56,0) ON DUPLICATE KEY UPDATE balance=1234.56");
        sql("INSERT INTO dune_faction_bank_ledger VALUES(?,'fremen',?,'clan-kit-tax',12.34,1234.56,?,?)", UUID.randomUUID().toString(), uuid(p), System.currentTimeMillis(), UUID.randomUUID().toString());
        send(p, "dunebank faction", "» Personal bank");
        assertTrue(server.lines().containsAll(List.of("[" + p.getName() + "] Faction Dunemarks Bank", "[" + p.getName() + "] Balance: 1234.56 Dunemarks", "[" + p.getName() + "] clan-kit-tax | 12.34 DM -> 1234.56 DM")));
        // none has no dune_players row, so the faction page must ask for a faction instead of
        // showing a treasury.
        send(none, "dunebank faction", "Faction treasury unavailable. Choose a faction first");
    }
}
