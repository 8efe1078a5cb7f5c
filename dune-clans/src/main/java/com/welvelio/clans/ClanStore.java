/*
 * Stores a clan bank of spice balances per quality grade, a ledger of bank changes, operation
 * records and kit orders in InnoDB tables, and reads and debits player Dunemark wallets. A caller
 * first gets a Context through context(), which by default calls the dune_clan_context_lock
 * procedure, and later compares a fresh Context against the earlier one with kitMatches. Every
 * write method needs a connection with auto-commit off, so balance locks, checked updates, ledger
 * rows and order rows commit or roll back as one unit. allocate and negative are pure helpers that
 * turn a spice quantity into per-grade deltas for change().
 */
package com.welvelio.clans;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class ClanStore {
    /**
     * Declaration order matters: allocate draws from grades in this order, common first, and
     * name() is the value stored in the quality columns.
     */
    public enum Grade {
        common, uncommon, rare, very_rare, legendary;

        public String label() {
            return switch (this) {
                case common -> "Common";
                case uncommon -> "Uncommon";
                case rare -> "Rare";
                case very_rare -> "Very Rare";
                case legendary -> "Legendary";
            };
        }
    }

    /**
     * Snapshot of one membership row plus the clan's current kit; price comes from the
     * price_dunemarks column and is treated as whole Dunemarks.
     */
    public record Context(String uuid, String clan, String role, String name, String tag, long clanVersion, String blueprint,
                          long blueprintVersion, String kitName, String color, String lore, long price) {
        public boolean officer() { return role.equals("owner") || role.equals("officer"); }

        public void sameClan(String expected) throws SQLException {
            if (!clan.equals(expected)) throw new SQLException("Your clan membership changed. Reopen the Clan Shop.");
        }

        /**
         * Meant to be called on a freshly read context with the earlier one passed as expected, so
         * a clan switch, a missing blueprint, or a changed blueprint version or price all abort
         * the purchase.
         */
        public void kitMatches(Context expected) throws SQLException {
            sameClan(expected.clan);
            if (blueprint == null || !blueprint.equals(expected.blueprint) || blueprintVersion != expected.blueprintVersion ||
                    price != expected.price) throw new SQLException("The kit changed. Review its current design and price.");
            // The range check runs after the equality check, so both snapshots must carry a price
            // between 1 and 1,000,000.
            if (price < 1 || price > 1_000_000L) throw new SQLException("Kit price is outside the allowed bounds.");
        }
    }

    /**
     * balance holds the balance_after column, the grade's balance right after this change.
     */
    public record Entry(String action, String quality, long delta, long balance, long time) {}

    @FunctionalInterface
    public interface ContextReader { Context read(Connection c, UUID player) throws SQLException; }
    /**
     * Swappable through the package-private constructor; the public constructor always uses
     * lockedContext.
     */
    private final ContextReader reader;
    public ClanStore() { this(ClanStore::lockedContext); }
    ClanStore(ContextReader reader) { this.reader = reader; }

    /**
     * Safe to run repeatedly: tables are created only if absent, and the two Dunemark columns are
     * added only when database metadata shows they are missing.
     */
    public static void initialize(Connection c) throws SQLException {
        for (String sql : List.of("""
                        CREATE TABLE IF NOT EXISTS dune_clan_bank_balances(
                          clan_id VARCHAR(36) NOT NULL, quality VARCHAR(16) NOT NULL, balance BIGINT NOT NULL DEFAULT 0,
                          PRIMARY KEY(clan_id,quality), CHECK(balance>=0)) ENGINE=InnoDB""",
                """
                        CREATE TABLE IF NOT EXISTS dune_clan_bank_ledger(id VARCHAR(36) PRIMARY KEY,clan_id VARCHAR(36) NOT NULL,player_uuid VARCHAR(36) NOT NULL,
                          action VARCHAR(32) NOT NULL,quality VARCHAR(16) NOT NULL,delta BIGINT NOT NULL,balance_after BIGINT NOT NULL,created_at BIGINT NOT NULL,reference VARCHAR(100) NOT NULL,
                          INDEX dune_clan_ledger_recent(clan_id,created_at)) ENGINE=InnoDB""",
                """
                        CREATE TABLE IF NOT EXISTS dune_clan_operations(id VARCHAR(36) PRIMARY KEY,clan_id VARCHAR(36) NOT NULL,player_uuid VARCHAR(36) NOT NULL,
                          action VARCHAR(32) NOT NULL,created_at BIGINT NOT NULL) ENGINE=InnoDB""",
                """
                        CREATE TABLE IF NOT EXISTS dune_clan_kit_orders(id VARCHAR(36) PRIMARY KEY,clan_id VARCHAR(36) NOT NULL,player_uuid VARCHAR(36) NOT NULL,
                          blueprint_id VARCHAR(36) NOT NULL,blueprint_version BIGINT NOT NULL,cost_spice BIGINT NOT NULL,funding VARCHAR(16) NOT NULL,
                          grades_json TEXT NOT NULL,created_at BIGINT NOT NULL) ENGINE=InnoDB""")) {
            try (Statement q = c.createStatement()) { q.execute(sql); }
        }
        for (Map.Entry<String, String> column : Map.of(
                "cost_dunemarks", "DECIMAL(20,2) NOT NULL DEFAULT 0",
                "payment_currency", "VARCHAR(16) NOT NULL DEFAULT 'spice'").entrySet()) {
            try (ResultSet found = c.getMetaData().getColumns(c.getCatalog(), null, "dune_clan_kit_orders",
                    column.getKey())) {
                if (found.next()) continue;
            }
            try (Statement q = c.createStatement()) {
                q.execute("ALTER TABLE dune_clan_kit_orders ADD COLUMN " + column.getKey() + " " + column.getValue());
            } catch (SQLException race) {
                // Another server may have added the column concurrently (duplicate column error)
                if (race.getErrorCode() != 1060 && !"42S21".equals(race.getSQLState()))
                    throw race;
                // A duplicate-column error is accepted only if the column can now be seen;
                // otherwise the original error is rethrown.
                try (ResultSet after = c.getMetaData().getColumns(c.getCatalog(), null, "dune_clan_kit_orders",
                        column.getKey())) {
                    if (!after.next()) throw race;
                }
            }
        }
    }

    public Context context(Connection c, UUID player) throws SQLException { return reader.read(c, player); }
    /**
     * The procedure must yield exactly one row whose minecraft_uuid equals the requested player
     * and whose role is owner, officer or member; anything else throws.
     */
    static Context lockedContext(Connection c, UUID player) throws SQLException {
        try (CallableStatement q = c.prepareCall("CALL dune_clan_context_lock(?)")) {
            q.setString(1, player.toString());
            // Skip update counts until the first result set
            boolean result = q.execute();
            while (!result && q.getUpdateCount() != -1) result = q.getMoreResults();
            // No result set at all, only update counts, means the player has no linked clan
            // membership.
            if (!result) throw new SQLException("Link your Minecraft account and join a clan on the Clan Center first.");
            try (ResultSet r = q.getResultSet()) {
                if (!r.next()) throw new SQLException("Link your Minecraft account and join a clan on the Clan Center first.");
                String id = r.getString("minecraft_uuid");
                if (!player.toString().equals(id)) throw new SQLException("Clan identity verification failed.");
                Context ctx = new Context(id,r.getString("clan_id"),r.getString("clan_role"),r.getString("clan_name"),
                        r.getString("clan_tag"),r.getLong("clan_version"),r.getString("blueprint_id"),
                        r.getLong("blueprint_version"),r.getString("kit_name"),r.getString("kit_color"),r.getString("kit_lore_json"),
                        r.getLong("price_dunemarks"));
                // A second row or an unknown role is treated as a malformed response instead of
                // picking one row.
                if (r.next() || !Set.of("owner","officer","member").contains(ctx.role)) throw new SQLException("Invalid clan membership response.");
                return ctx;
            }
        }
    }

    /**
     * The result always has all five grades, and any grade without a row reads as 0. With lock
     * set, a zero row is first upserted for every grade (balance=balance leaves existing values
     * alone), so FOR UPDATE locks all five rows even for a clan that has never used the bank.
     */
    public EnumMap<Grade, Long> balances(Connection c, String clan, boolean lock) throws SQLException {
        if (lock) {
            requireTransaction(c);
            for (Grade g : Grade.values())
                try (PreparedStatement q = c.prepareStatement("INSERT INTO dune_clan_bank_balances(clan_id,quality,balance) VALUES(?,?,0) ON DUPLICATE KEY UPDATE balance=balance")) { q.setString(1, clan); q.setString(2, g.name()); q.executeUpdate(); }
        }
        EnumMap<Grade, Long> result = new EnumMap<>(Grade.class);
        for (Grade g : Grade.values()) result.put(g, 0L);
        // ORDER BY quality makes row locks be taken in the same order each time.
        try (PreparedStatement q = c.prepareStatement("SELECT quality,balance FROM dune_clan_bank_balances WHERE clan_id=? ORDER BY quality" + (lock ? " FOR UPDATE" : ""))) {
            q.setString(1, clan);
            try (ResultSet r = q.executeQuery()) {
                while (r.next()) {
                    long n = r.getLong(2);
                    if (n < 0) throw new SQLException("Invalid bank balance.");
                    // Grade.valueOf throws IllegalArgumentException if a stored quality matches no
                    // constant.
                    result.put(Grade.valueOf(r.getString(1)), n);
                }
            }
        }
        return result;
    }

    public List<Entry> ledger(Connection c, String clan) throws SQLException {
        List<Entry> result = new ArrayList<>();
        // Returns at most the 12 newest entries; id DESC breaks ties between rows created in the
        // same millisecond.
        try (PreparedStatement q = c.prepareStatement("SELECT action,quality,delta,balance_after,created_at FROM dune_clan_bank_ledger WHERE clan_id=? ORDER BY created_at DESC,id DESC LIMIT 12")) {
            q.setString(1, clan);
            try (ResultSet r = q.executeQuery()) { while (r.next()) result.add(new Entry(r.getString(1), r.getString(2), r.getLong(3), r.getLong(4), r.getLong(5))); }
        }
        return result;
    }

    static void requireTransaction(Connection c) throws SQLException {
        // With auto-commit on, each statement would commit alone and row locks would not outlast
        // it.
        if (c.getAutoCommit()) throw new SQLException("A fenced inventory transaction is required.");
    }

    /**
     * id is the table's primary key, so recording the same operation UUID twice fails with a
     * duplicate key error.
     */
    public void operation(Connection c, UUID id, Context ctx, String action) throws SQLException {
        requireTransaction(c);
        try (PreparedStatement q = c.prepareStatement("INSERT INTO dune_clan_operations(id,clan_id,player_uuid,action,created_at) VALUES(?,?,?,?,?)")) {
            q.setString(1, id.toString()); q.setString(2, ctx.clan); q.setString(3, ctx.uuid); q.setString(4, action); q.setLong(5, System.currentTimeMillis()); q.executeUpdate();
        }
    }

    /**
     * Applies signed per-grade deltas to locked balances and writes one ledger row for each
     * nonzero grade. Example: rare balance 50 with delta -20 gives 30; delta -60 gives -10 and
     * throws.
     */
    public void change(Connection c, Context ctx, Map<Grade, Long> amounts, String action, String reference) throws SQLException {
        requireTransaction(c);
        EnumMap<Grade, Long> before = balances(c, ctx.clan, true);
        for (Grade g : Grade.values()) {
            long delta = amounts.getOrDefault(g, 0L);
            if (delta == 0) continue;
            long after;
            try {
                after = Math.addExact(before.get(g), delta);
            } catch (ArithmeticException overflow) {
                throw new SQLException("Bank balance limit exceeded.");
            }
            // Results above one trillion are rejected, as are negatives; addExact catches long
            // overflow before this check.
            if (after < 0 || after > 1_000_000_000_000L) throw new SQLException("The bank balance changed or is insufficient. Review it again.");
            // The update also matches the balance read under lock, so it changes exactly one row
            // only if that value still holds.
            try (PreparedStatement q = c.prepareStatement("UPDATE dune_clan_bank_balances SET balance=? WHERE clan_id=? AND quality=? AND balance=?")) {
                q.setLong(1, after); q.setString(2, ctx.clan); q.setString(3, g.name()); q.setLong(4, before.get(g));
                if (q.executeUpdate() != 1) throw new SQLException("Bank balance changed.");
            }
            try (PreparedStatement q = c.prepareStatement("INSERT INTO dune_clan_bank_ledger(id,clan_id,player_uuid,action,quality,delta,balance_after,created_at,reference) VALUES(?,?,?,?,?,?,?,?,?)")) {
                q.setString(1, UUID.randomUUID().toString()); q.setString(2, ctx.clan); q.setString(3, ctx.uuid);
                q.setString(4, action); q.setString(5, g.name()); q.setLong(6, delta); q.setLong(7, after); q.setLong(8, System.currentTimeMillis()); q.setString(9, reference); q.executeUpdate();
            }
        }
    }

    /**
     * Greedy split over grades in declaration order. Example: common=3, uncommon=0, rare=10 and
     * amount 8 give common=3, rare=5. Values are positive; pass them through negative before
     * change to debit the bank.
     */
    public static EnumMap<Grade, Long> allocate(Map<Grade, Long> balances, long amount) throws SQLException {
        if (amount < 1 || amount > 1_000_000L) throw new SQLException("Invalid spice quantity.");
        EnumMap<Grade, Long> result = new EnumMap<>(Grade.class);
        long left = amount;
        for (Grade g : Grade.values()) {
            long n = Math.min(left, balances.getOrDefault(g, 0L));
            if (n > 0) { result.put(g, n); left -= n; }
        }
        // left stays above zero when the grades together hold less than amount.
        if (left != 0) throw new SQLException("Not enough spice.");
        return result;
    }

    public static EnumMap<Grade, Long> negative(Map<Grade, Long> amounts) {
        // Flips the sign of each amount; grades absent from the input stay absent.
        EnumMap<Grade, Long> r = new EnumMap<>(Grade.class); amounts.forEach((g,n) -> r.put(g, -n)); return r;
    }

    /**
     * Records a spice-paid kit order; cost_spice is taken from ctx.price, and funding is stored
     * without validation here.
     */
    public void order(Connection c, UUID id, Context ctx, String funding, Map<Grade, Long> grades) throws SQLException {
        requireTransaction(c);
        // Builds a flat JSON object such as {"common":3,"rare":5}; with an EnumMap the keys come
        // out in grade order.
        String json = "{" + String.join(",", grades.entrySet().stream()
                .map(e -> "\"" + e.getKey().name() + "\":" + e.getValue()).toList()) + "}";
        try (PreparedStatement q = c.prepareStatement("INSERT INTO dune_clan_kit_orders(id,clan_id,player_uuid,blueprint_id,blueprint_version,cost_spice,funding,grades_json,created_at) VALUES(?,?,?,?,?,?,?,?,?)")) {
            q.setString(1, id.toString()); q.setString(2, ctx.clan); q.setString(3, ctx.uuid); q.setString(4, ctx.blueprint);
            q.setLong(5, ctx.blueprintVersion); q.setLong(6, ctx.price); q.setString(7, funding); q.setString(8, json); q.setLong(9, System.currentTimeMillis()); q.executeUpdate();
        }
    }

    /**
     * Plain read with no lock; a player without a wallet row reads as zero.
     */
    public BigDecimal wallet(Connection c, UUID player) throws SQLException {
        try (PreparedStatement q = c.prepareStatement("SELECT balance FROM dune_economy_balances WHERE uuid=?")) {
            q.setString(1, player.toString());
            try (ResultSet r = q.executeQuery()) { return r.next() ? r.getBigDecimal(1) : BigDecimal.ZERO; }
        }
    }

    public void payDunemarks(Connection c, Context ctx) throws SQLException {
        requireTransaction(c);
        if (ctx.price < 1 || ctx.price > 1_000_000L) throw new SQLException("The kit price is invalid.");
        BigDecimal price = BigDecimal.valueOf(ctx.price);
        // The balance>=price condition lives in the same UPDATE, so the wallet cannot go negative;
        // zero updated rows means too little money or no wallet row.
        try (PreparedStatement q = c.prepareStatement("UPDATE dune_economy_balances SET balance=balance-? WHERE uuid=? AND balance>=?")) {
            q.setBigDecimal(1, price); q.setString(2, ctx.uuid); q.setBigDecimal(3, price);
            if (q.executeUpdate() != 1) throw new SQLException("Not enough Dunemarks in your wallet.");
        }
    }

    public void orderDunemarks(Connection c, UUID id, Context ctx) throws SQLException {
        // Shorthand that records the order as paid from the player's wallet.
        orderDunemarks(c, id, ctx, "wallet");
    }

    /**
     * Records a Dunemark-paid order: cost_spice is 0, grades_json is an empty object, and
     * payment_currency is 'dunemarks', so the columns that initialize adds must exist.
     */
    public void orderDunemarks(Connection c, UUID id, Context ctx, String funding) throws SQLException {
        requireTransaction(c);
        // Only wallet and clan-bank are accepted as funding sources.
        if (!Set.of("wallet", "clan-bank").contains(funding)) throw new SQLException("Invalid payment source.");
        try (PreparedStatement q = c.prepareStatement("INSERT INTO dune_clan_kit_orders(id,clan_id,player_uuid,blueprint_id,blueprint_version,cost_spice,cost_dunemarks,payment_currency,funding,grades_json,created_at) VALUES(?,?,?,?,?,0,?,'dunemarks',?,'{}',?)")) {
            q.setString(1, id.toString()); q.setString(2, ctx.clan); q.setString(3, ctx.uuid); q.setString(4, ctx.blueprint);
            q.setLong(5, ctx.blueprintVersion); q.setBigDecimal(6, BigDecimal.valueOf(ctx.price)); q.setString(7, funding);
            q.setLong(8, System.currentTimeMillis()); q.executeUpdate();
        }
    }
}
