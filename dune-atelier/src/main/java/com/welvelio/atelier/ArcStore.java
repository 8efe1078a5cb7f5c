/*
 * Tracks a player's progress through five sales chapters, one per quality tier, each with a sales
 * target, a minimum sale price and a reward. read builds every chapter's state from the claims
 * table and a count of qualifying sales. claim pays the current chapter's reward from the network
 * treasury into the player's wallet, inside a transaction the caller opens and commits, and
 * records the claim and a ledger row. Chapters are claimed strictly in order, and claims rejects
 * any stored sequence with a gap.
 */
package com.welvelio.atelier;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class ArcStore {
  /**
   * These arrays run parallel to TIERS and TITLES, indexed by chapter, and ArcLore refuses a story
   * file that disagrees with them. MINIMUM and REWARDS are in cents: REWARDS[1] = 2_500 becomes
   * 25.00 through BigDecimal.valueOf(value, 2).
   */
  static final int[] TARGETS = {3, 5, 10, 15, 25};
  static final long[] MINIMUM = {10_000, 20_000, 40_000, 80_000, 160_000};
  static final long[] REWARDS = {1_000, 2_500, 5_000, 10_000, 20_000};
  static final String[] TITLES = {
      "A Stitch in the Sand", "Colours of the Caravan", "The Caravan’s Trust",
      "Patterns of Influence", "A Legacy in Gold"
  };

  public record Chapter(
      int index,
      String title,
      String quality,
      int sales,
      int target,
      BigDecimal reward,
      boolean claimed,
      boolean unlocked
  ) {
    /**
     * A chapter is claimable only when it is the next unclaimed one and its sales have reached the
     * target.
     */
    public boolean canClaim() {
      return !claimed && unlocked && sales >= target;
    }

    public String description() {
      return ArcLore.description(index);
    }

    public String templateName() {
      return ArcLore.templateName(index);
    }
  }

  public enum Claim { credited, already_claimed, pending_funding }

  /**
   * Counts claimed chapters and requires the stored stage indexes to be exactly 0, 1, 2… in order.
   * With rows 0, 1, 3, the third row fails because n is 2. A sixth row fails the tier bound.
   */
  static int claims(Connection c, UUID player) throws SQLException {
    int n = 0;
    try (var q = c.prepareStatement(
        "SELECT stage_index FROM dune_kit_arc_claims WHERE player_uuid=? ORDER BY stage_index")) {
      q.setString(1, player.toString());
      try (var r = q.executeQuery()) {
        while (r.next()) {
          if (r.getInt(1) != n || n >= DeliveryStore.TIERS.size()) {
            throw new SQLException("Invalid claim sequence");
          }
          n++;
        }
      }
    }
    return n;
  }

  /**
   * Counts distinct (buyer, UTC day) pairs, not rows. delivered_at is in milliseconds, so dividing
   * by 86,400,000 gives the day number, and two sales to one buyer on the same day count once.
   * Self-purchases, undelivered sales, multi-item sales and sales below the chapter minimum are
   * excluded.
   */
  static int sales(Connection c, UUID player, int index) throws SQLException {
    try (var q = c.prepareStatement("""
        SELECT COUNT(*) FROM (
          SELECT buyer_uuid,FLOOR(delivered_at/86400000) AS utc_day
          FROM dune_kit_sales
          WHERE seller_uuid=? AND rarity=? AND buyer_uuid<>seller_uuid
            AND delivered_at IS NOT NULL AND quantity=1 AND gross_cents>=?
          GROUP BY buyer_uuid,FLOOR(delivered_at/86400000)
        ) AS qualifying
        """)) {
      q.setString(1, player.toString());
      q.setString(2, DeliveryStore.TIERS.get(index));
      q.setLong(3, MINIMUM[index]);
      try (var r = q.executeQuery()) {
        // COUNT(*) always yields one row, so next() is not checked.
        r.next();
        return r.getInt(1);
      }
    }
  }

  public List<Chapter> read(Connection c, UUID player) throws SQLException {
    int done = claims(c, player);
    var result = new ArrayList<Chapter>();
    for (int i = 0; i < TITLES.length; i++) {
      result.add(new Chapter(i, TITLES[i], DeliveryStore.TIERS.get(i), sales(c, player, i),
          TARGETS[i], BigDecimal.valueOf(REWARDS[i], 2), i < done, i <= done));
    }
    return result;
  }

  public Claim claim(Connection c, UUID player, int index) throws SQLException {
    if (index < 0 || index >= DeliveryStore.TIERS.size()) throw new SQLException("Invalid chapter");
    // The row locks and the four writes below must commit or roll back together, so the caller has
    // to own the transaction.
    if (c.getAutoCommit()) throw new SQLException("Explicit transaction required");
    // The result is unused. The call forces ArcLore to load and validate before any row is locked
    // or money moves.
    ArcLore.description(index);
    BigDecimal treasury = null;
    // The treasury row, when it exists, is locked before the claims are read. Another claim taking
    // the same lock waits until this transaction ends, so it sees this claim's insert.
    try (var q = c.prepareStatement(
        "SELECT balance FROM dune_staff_bank_wallet WHERE account_key='network' FOR UPDATE");
         var r = q.executeQuery()) {
      if (r.next()) treasury = r.getBigDecimal(1);
    }
    int done = claims(c, player);
    // Repeating an already-claimed chapter is reported, not an error. Skipping ahead, or claiming
    // before the target is met, throws.
    if (index < done) return Claim.already_claimed;
    if (index != done || sales(c, player, index) < TARGETS[index]) {
      throw new SQLException("Complete the current sales chapter first");
    }
    var reward = BigDecimal.valueOf(REWARDS[index], 2);
    // A missing treasury row counts as unfunded, and this path returns before any write.
    if (treasury == null || treasury.compareTo(reward) < 0) return Claim.pending_funding;
    BigDecimal wallet;
    try (var q = c.prepareStatement(
        "SELECT balance FROM dune_economy_balances WHERE uuid=? FOR UPDATE")) {
      q.setString(1, player.toString());
      try (var r = q.executeQuery()) {
        if (!r.next()) throw new SQLException("Existing Minecraft wallet required");
        wallet = r.getBigDecimal(1).add(reward);
      }
    }
    // The new balance is checked against the limit before anything is written.
    if (wallet.compareTo(new BigDecimal("1000000000000")) > 0) {
      throw new SQLException("Wallet limit reached");
    }
    long now = System.currentTimeMillis();
    try (var q = c.prepareStatement(
        "INSERT INTO dune_kit_arc_claims(player_uuid,stage_index,reward_cents,claimed_at) VALUES(?,?,?,?)")) {
      q.setString(1, player.toString());
      q.setInt(2, index);
      q.setLong(3, REWARDS[index]);
      q.setLong(4, now);
      q.executeUpdate();
    }
    try (var q = c.prepareStatement(
        "UPDATE dune_staff_bank_wallet SET balance=?,updated_at=? WHERE account_key='network'")) {
      q.setBigDecimal(1, treasury.subtract(reward));
      q.setLong(2, now);
      // One row must change, because the treasury row was read under lock earlier in this
      // transaction.
      if (q.executeUpdate() != 1) throw new SQLException("Treasury changed");
    }
    try (var q = c.prepareStatement(
        "UPDATE dune_economy_balances SET balance=? WHERE uuid=?")) {
      q.setBigDecimal(1, wallet);
      q.setString(2, player.toString());
      if (q.executeUpdate() != 1) throw new SQLException("Wallet changed");
    }
    try (var q = c.prepareStatement(
        "INSERT INTO dune_staff_bank_ledger(id,player_uuid,action,delta,balance_after,created_at,reference) VALUES(?,?,?,?,?,?,?)")) {
      q.setString(1, UUID.randomUUID().toString());
      q.setString(2, player.toString());
      q.setString(3, "kit-arc-reward");
      // The delta and the balance are from the treasury's side: the reward appears negated,
      // alongside the treasury's new balance. The reference combines player and chapter, for
      // example "kit-arc:<uuid>:2".
      q.setBigDecimal(4, reward.negate());
      q.setBigDecimal(5, treasury.subtract(reward));
      q.setLong(6, now);
      q.setString(7, "kit-arc:" + player + ":" + index);
      q.executeUpdate();
    }
    return Claim.credited;
  }
}
