/*
 * Splits a clan kit price into a faction tax, a server tax and a sink, records that split under a
 * receipt id, and pays the two taxes into wallet tables with matching ledger rows. initialize
 * creates the faction wallet, faction ledger and allocation tables. apply is the entry point and
 * requires the caller's open transaction. It locks and reads the buyer's faction, writes the
 * allocation row, then calls credit once for each positive tax share. credit makes sure the wallet
 * row exists, locks and reads its balance, checks the cap, stores the new balance and appends a
 * ledger row.
 */
package com.welvelio.clans;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public final class KitFeeStore {
    public record Split(BigDecimal total, BigDecimal faction, BigDecimal server, BigDecimal sink) {}
    // 15% goes to the faction, 5% to the server, the rest is sunk.
    public static Split split(BigDecimal total) throws SQLException {
        // Both shares are rounded down to cents and the sink is whatever remains. For 10.99 the
        // faction gets 1.64 (from 1.6485), the server 0.54 (from 0.5495), and the sink 8.81.
        total = ClanMoneyStore.amount(total);
        BigDecimal faction = total.multiply(new BigDecimal("0.15")).setScale(2, RoundingMode.DOWN);
        BigDecimal server = total.multiply(new BigDecimal("0.05")).setScale(2, RoundingMode.DOWN);
        return new Split(total, faction, server, total.subtract(faction).subtract(server));
    }
    public static void initialize(Connection c) throws SQLException {
        for (String sql : List.of(
            "CREATE TABLE IF NOT EXISTS dune_faction_bank_wallet(faction_id VARCHAR(32) PRIMARY KEY,balance DECIMAL(20,2) NOT NULL DEFAULT 0,updated_at BIGINT NOT NULL,CHECK(balance>=0)) ENGINE=InnoDB",
            "CREATE TABLE IF NOT EXISTS dune_faction_bank_ledger(id VARCHAR(36) PRIMARY KEY,faction_id VARCHAR(32) NOT NULL,player_uuid VARCHAR(36) NOT NULL,action VARCHAR(32) NOT NULL,delta DECIMAL(20,2) NOT NULL,balance_after DECIMAL(20,2) NOT NULL,created_at BIGINT NOT NULL,reference VARCHAR(100) NOT NULL UNIQUE) ENGINE=InnoDB",
            "CREATE TABLE IF NOT EXISTS dune_clan_kit_fee_allocations(receipt_id VARCHAR(36) PRIMARY KEY,player_uuid VARCHAR(36) NOT NULL,faction_id VARCHAR(32) NOT NULL,cost_dunemarks DECIMAL(20,2) NOT NULL,faction_tax DECIMAL(20,2) NOT NULL,server_tax DECIMAL(20,2) NOT NULL,crafting_sink DECIMAL(20,2) NOT NULL,created_at BIGINT NOT NULL) ENGINE=InnoDB")) {
            try (Statement q = c.createStatement()) { q.execute(sql); }
        }
    }
    /**
     * Uses FOR UPDATE so the player's row stays locked until the transaction ends. The name is
     * lowercased with Locale.ROOT and must be one of the five listed factions. A missing row or a
     * null value fails with a prompt to choose a faction. A second matching row or an unknown name
     * fails verification.
     */
    static String faction(Connection c, String player) throws SQLException {
        try (PreparedStatement q = c.prepareStatement("SELECT faction FROM dune_players WHERE uuid=? FOR UPDATE")) {
            q.setString(1, player);
            try (ResultSet r = q.executeQuery()) {
                if (!r.next()) throw new SQLException("Choose your faction before buying a clan kit.");
                String value = r.getString(1); if (value == null) throw new SQLException("Choose your faction before buying a clan kit.");
                value = value.toLowerCase(Locale.ROOT);
                if (!Set.of("fremen", "atreides", "harkonnen", "corrino", "ordos").contains(value) || r.next()) throw new SQLException("Your faction could not be verified. Reopen the menu."); return value;
            }
        }
    }
    public static void apply(Connection c, ClanStore.Context ctx, UUID receipt) throws SQLException {
        // The allocation insert runs before any credit, so a reused receipt hits the receipt_id
        // primary key and no wallet is credited.
        ClanStore.requireTransaction(c); Split s = split(BigDecimal.valueOf(ctx.price())); String faction = faction(c, ctx.uuid()); long now = System.currentTimeMillis();
        try (PreparedStatement q = c.prepareStatement("INSERT INTO dune_clan_kit_fee_allocations(receipt_id,player_uuid,faction_id,cost_dunemarks,faction_tax,server_tax,crafting_sink,created_at) VALUES(?,?,?,?,?,?,?,?)")) {
            q.setString(1, receipt.toString()); q.setString(2, ctx.uuid()); q.setString(3, faction); q.setBigDecimal(4, s.total); q.setBigDecimal(5, s.faction);
            q.setBigDecimal(6, s.server); q.setBigDecimal(7, s.sink); q.setLong(8, now); q.executeUpdate();
        }
        // Small prices can round a share to zero. At 0.06 both taxes become 0.00 and no wallet is
        // touched.
        if (s.faction.signum() > 0) credit(c, ctx, receipt, false, faction, s.faction, now);
        if (s.server.signum() > 0) credit(c, ctx, receipt, true, "network", s.server, now);
    }
    private static void credit(Connection c, ClanStore.Context ctx, UUID receipt, boolean server, String keyValue, BigDecimal amount, long now) throws SQLException {
        String table = server ? "dune_staff_bank_wallet" : "dune_faction_bank_wallet"; String key = server ? "account_key" : "faction_id";
        // The upsert only guarantees the row exists, starting at 0. On a duplicate it assigns the
        // key to itself, so an existing balance is left unchanged.
        try (PreparedStatement q = c.prepareStatement("INSERT INTO "+table+"("+key+",balance,updated_at) VALUES(?,0,?) ON DUPLICATE KEY UPDATE "+key+"="+key)) { q.setString(1, keyValue); q.setLong(2, now); q.executeUpdate(); }
        BigDecimal before; try (PreparedStatement q = c.prepareStatement("SELECT balance FROM "+table+" WHERE "+key+"=? FOR UPDATE")) { q.setString(1, keyValue); try (ResultSet r = q.executeQuery()) { if (!r.next()) throw new SQLException("Fee treasury is unavailable."); before = r.getBigDecimal(1); } }
        // The new balance may not exceed 1,000,000,000,000.00, and a negative stored balance is
        // refused.
        BigDecimal after = before.add(amount); if (before.signum() < 0 || after.compareTo(new BigDecimal("1000000000000.00")) > 0) throw new SQLException("Fee treasury limit reached.");
        // Only applies if the balance is still the one read above.
        try (PreparedStatement q = c.prepareStatement("UPDATE "+table+" SET balance=?,updated_at=? WHERE "+key+"=? AND balance=?")) { q.setBigDecimal(1, after); q.setLong(2, now); q.setString(3, keyValue); q.setBigDecimal(4, before); if (q.executeUpdate() != 1) throw new SQLException("Fee treasury changed."); }
        String sql = server ? "INSERT INTO dune_staff_bank_ledger(id,player_uuid,action,delta,balance_after,created_at,reference) VALUES(?,?,'clan-kit-fee',?,?,?,?)" : "INSERT INTO dune_faction_bank_ledger(id,player_uuid,action,delta,balance_after,created_at,reference,faction_id) VALUES(?,?,'clan-kit-tax',?,?,?,?,?)";
        // The reference is "clan-kit:" plus the receipt id. The faction ledger's UNIQUE reference
        // column rejects a second credit for the same receipt. Only the faction statement has the
        // eighth parameter, faction_id, which is bound at index 7.
        try (PreparedStatement q = c.prepareStatement(sql)) { q.setString(1, UUID.randomUUID().toString()); q.setString(2, ctx.uuid()); q.setBigDecimal(3, amount); q.setBigDecimal(4, after); q.setLong(5, now); q.setString(6, "clan-kit:"+receipt); if (!server) q.setString(7, keyValue); q.executeUpdate(); }
    }
}
