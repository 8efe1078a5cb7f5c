/*
 * Persists network bans in MySQL and answers whether a player is currently banned. Each write runs
 * as one transaction that first takes a per-player row lock in a side table, then reads the time
 * from the database clock so every proxy judges expiry the same way. Reads filter on the active
 * flag and compare expires_at with the database's current time, so a lapsed ban stops applying
 * without being rewritten. A unique key on a generated column keeps at most one active row per
 * player.
 */
package com.welvelio.ban;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

public final class BanStore {
    /**
     * Source of fresh JDBC connections; each public method opens its own and closes it before
     * returning.
     */
    @FunctionalInterface public interface Connections { Connection open() throws SQLException; }
    private final Connections connections;

    public BanStore(String url, String username, String password) {
        // Rejects any URL that does not use the MySQL JDBC scheme before any connection is
        // attempted.
        if (url == null || !url.startsWith("jdbc:mysql://")) throw new IllegalArgumentException("Private MySQL configuration is required.");
        connections = () -> {
            try { Class.forName("com.mysql.cj.jdbc.Driver"); } catch (ClassNotFoundException e) { throw new SQLException("Driver unavailable"); }
            // The 3000 ms connect and 5000 ms socket timeouts bound how long a caller blocks on an
            // unreachable database; the session time zone is pinned to UTC.
            Properties p = new Properties(); p.setProperty("user", username); p.setProperty("password", password); p.setProperty("connectTimeout", "3000"); p.setProperty("socketTimeout", "5000"); p.setProperty("connectionTimeZone", "UTC"); return DriverManager.getConnection(url, p);
        };
    }
    public BanStore(Connections connections) { this.connections = connections; }

    public void initialize() throws SQLException {
        try (Connection c = connections.open(); Statement s = c.createStatement()) {
            // The generated column allows at most one active ban per player.
            s.execute("CREATE TABLE IF NOT EXISTS dune_network_bans(id VARCHAR(36) PRIMARY KEY,player_uuid VARCHAR(36) NOT NULL,player_name VARCHAR(40) NOT NULL,actor_uuid VARCHAR(36) NOT NULL,actor_name VARCHAR(40) NOT NULL,reason VARCHAR(500) NOT NULL,created_at BIGINT NOT NULL,expires_at BIGINT,source VARCHAR(32) NOT NULL,active BOOLEAN NOT NULL DEFAULT TRUE,revoked_at BIGINT,revoked_by TEXT,revoked_reason TEXT,active_player_uuid VARCHAR(36) GENERATED ALWAYS AS (IF(active,player_uuid,NULL)) STORED,UNIQUE KEY dune_network_bans_one_active(active_player_uuid)) ENGINE=InnoDB");
            // Holds one row per player that lock has touched; the row carries no data and serves
            // only as a lock target.
            s.execute("CREATE TABLE IF NOT EXISTS dune_network_ban_locks(player_uuid VARCHAR(36) PRIMARY KEY) ENGINE=InnoDB");
        }
    }
    /**
     * Epoch milliseconds from the database server, with millisecond precision from
     * CURRENT_TIMESTAMP(3), so expiry is measured against one shared clock rather than each
     * proxy's own.
     */
    private static long now(Connection c) throws SQLException { try (Statement s = c.createStatement(); ResultSet r = s.executeQuery("SELECT CAST(UNIX_TIMESTAMP(CURRENT_TIMESTAMP(3))*1000 AS SIGNED)")) { if (r.next()) return r.getLong(1); throw new SQLException("Clock unavailable"); } }
    // Takes a row lock that serialises ban changes for one player within the transaction.
    private static void lock(Connection c, UUID id) throws SQLException {
        // The upsert makes sure the row exists, even for a player never banned before, so the
        // following FOR UPDATE has something to lock.
        try (PreparedStatement s = c.prepareStatement("INSERT INTO dune_network_ban_locks(player_uuid) VALUES(?) ON DUPLICATE KEY UPDATE player_uuid=VALUES(player_uuid)")) { s.setString(1, id.toString()); s.executeUpdate(); }
        // FOR UPDATE holds the row lock until commit or rollback, so a second add or remove for
        // the same player waits for this one to finish.
        try (PreparedStatement s = c.prepareStatement("SELECT player_uuid FROM dune_network_ban_locks WHERE player_uuid=? FOR UPDATE")) { s.setString(1, id.toString()); try (ResultSet r = s.executeQuery()) { if (!r.next()) throw new SQLException("Player lock unavailable"); } }
    }

    public BanRecord add(UUID player, String name, UUID actor, String actorName, String reason, Long duration, String source) throws SQLException {
        // A player cannot ban themselves; names are capped at the 40-character column width, and
        // source must be 1 to 32 lowercase letters, digits, underscores or hyphens.
        reason = BanRules.reason(reason); if (player.equals(actor) || name == null || name.length() > 40 || actorName == null || actorName.length() > 40 || source == null || !source.matches("[a-z0-9_-]{1,32}")) throw new IllegalArgumentException("Invalid ban identity.");
        try (Connection c = connections.open()) {
            c.setAutoCommit(false); try {
                lock(c, player); long now = now(c);
                // Deactivates a timed ban that has expired but is still flagged active; otherwise
                // its row would keep holding the unique active key and block the new insert.
                try (PreparedStatement q = c.prepareStatement("UPDATE dune_network_bans SET active=FALSE WHERE player_uuid=? AND active AND expires_at IS NOT NULL AND expires_at<=?")) { q.setString(1, player.toString()); q.setLong(2, now); q.executeUpdate(); }
                // Expiry is creation time plus duration, e.g. now 1,700,000,000,000 and a one-day
                // duration of 86,400,000 give 1,700,086,400,000; Math.addExact throws on overflow,
                // which rolls the transaction back.
                BanRecord ban = new BanRecord(UUID.randomUUID(), player, name, actor, actorName, reason, now, duration == null ? null : Math.addExact(now, duration), source);
                try (PreparedStatement q = c.prepareStatement("INSERT INTO dune_network_bans(id,player_uuid,player_name,actor_uuid,actor_name,reason,created_at,expires_at,source) VALUES(?,?,?,?,?,?,?,?,?)")) {
                    // A player who already has an unexpired active ban collides on the unique
                    // active key, so the insert fails and the transaction rolls back.
                    q.setString(1, ban.id().toString()); q.setString(2, player.toString()); q.setString(3, name); q.setString(4, actor.toString()); q.setString(5, actorName); q.setString(6, reason); q.setLong(7, now); if (ban.expires() == null) q.setNull(8, Types.BIGINT); else q.setLong(8, ban.expires()); q.setString(9, source); if (q.executeUpdate() != 1) throw new SQLException("An active network ban already exists.");
                }
                c.commit(); return ban;
            } catch (Exception e) { c.rollback(); throw e; }
        }
    }

    /**
     * Returns false when the player has no active row and true after revoking; expectedCreated
     * must match the active ban's created_at, so a moderator working from a stale list cannot
     * revoke a newer ban.
     */
    public boolean remove(UUID player, long expectedCreated, String actor, String reason) throws SQLException {
        BanRules.reason(reason);
        try (Connection c = connections.open()) {
            c.setAutoCommit(false); try {
                lock(c, player);
                // The row found here may already be past expires_at; it is still revoked, because
                // only the active flag is checked.
                try (PreparedStatement q = c.prepareStatement("SELECT created_at FROM dune_network_bans WHERE player_uuid=? AND active FOR UPDATE")) { q.setString(1, player.toString()); try (ResultSet r = q.executeQuery()) { if (!r.next()) { c.rollback(); return false; } if (r.getLong(1) != expectedCreated) throw new SQLException("The network ban changed; refresh first."); } }
                // Repeats the created_at condition so the update touches exactly the row just
                // checked; revoked_at comes from the database clock.
                try (PreparedStatement q = c.prepareStatement("UPDATE dune_network_bans SET active=FALSE,revoked_at=?,revoked_by=?,revoked_reason=? WHERE player_uuid=? AND active AND created_at=?")) { q.setLong(1, now(c)); q.setString(2, actor); q.setString(3, reason); q.setString(4, player.toString()); q.setLong(5, expectedCreated); if (q.executeUpdate() != 1) throw new SQLException("The network ban changed."); }
                c.commit(); return true;
            } catch (Exception e) { c.rollback(); throw e; }
        }
    }

    /**
     * getLong returns 0 for SQL NULL, so wasNull is what tells a permanent ban apart from a zero
     * timestamp.
     */
    private static BanRecord record(ResultSet r) throws SQLException { long expires = r.getLong("expires_at"); Long expiry = r.wasNull() ? null : expires; return new BanRecord(UUID.fromString(r.getString("id")), UUID.fromString(r.getString("player_uuid")), r.getString("player_name"), UUID.fromString(r.getString("actor_uuid")), r.getString("actor_name"), r.getString("reason"), r.getLong("created_at"), expiry, r.getString("source")); }
    public List<BanRecord> active() throws SQLException {
        // Newest first and capped at 5000 rows; expired rows still flagged active are filtered out
        // but left unchanged.
        try (Connection c = connections.open(); PreparedStatement q = c.prepareStatement("SELECT * FROM dune_network_bans WHERE active AND (expires_at IS NULL OR expires_at>CAST(UNIX_TIMESTAMP(CURRENT_TIMESTAMP(3))*1000 AS SIGNED)) ORDER BY created_at DESC LIMIT 5000"); ResultSet r = q.executeQuery()) {
            List<BanRecord> records = new ArrayList<>(); while (r.next()) records.add(record(r)); return records;
        }
    }
    public BanRecord find(UUID player) throws SQLException {
        try (Connection c = connections.open(); PreparedStatement q = c.prepareStatement("SELECT * FROM dune_network_bans WHERE player_uuid=? AND active AND (expires_at IS NULL OR expires_at>CAST(UNIX_TIMESTAMP(CURRENT_TIMESTAMP(3))*1000 AS SIGNED))")) {
            q.setString(1, player.toString());
            // The unique active key allows at most one matching row, so only the first is read;
            // null means the player is not banned.
            try (ResultSet r = q.executeQuery()) { return r.next() ? record(r) : null; }
        }
    }
    public List<BanRecord> online(Collection<UUID> players) throws SQLException {
        // An empty collection returns early because an empty IN list is not valid SQL; above 5000
        // ids the call throws before touching the database.
        if (players.size() > 5000) throw new IllegalArgumentException("Too many players"); if (players.isEmpty()) return List.of();
        // One placeholder per id, e.g. three players give "?,?,?", so the values are bound rather
        // than spliced into the query text.
        String placeholders = String.join(",", Collections.nCopies(players.size(), "?"));
        try (Connection c = connections.open(); PreparedStatement q = c.prepareStatement("SELECT * FROM dune_network_bans WHERE player_uuid IN (" + placeholders + ") AND active AND (expires_at IS NULL OR expires_at>CAST(UNIX_TIMESTAMP(CURRENT_TIMESTAMP(3))*1000 AS SIGNED))")) {
            int index = 1; for (UUID id : players) q.setString(index++, id.toString()); try (ResultSet r = q.executeQuery()) { List<BanRecord> records = new ArrayList<>(); while (r.next()) records.add(record(r)); return records; }
        }
    }
}
