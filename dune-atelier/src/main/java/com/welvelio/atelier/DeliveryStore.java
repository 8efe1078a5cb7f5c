/*
 * Validates kit design snapshots stored as JSON on sale rows and handles their delivery to buyers.
 * parse turns a snapshot into a Design, passing every text field through plain. pending lists a
 * buyer's undelivered purchases. lock and delivered are meant for one explicit transaction: lock
 * row-locks an undelivered order owned by the player and returns its design, and delivered then
 * stamps it so it cannot be redeemed again. TIERS also fixes the chapter order used by ArcStore
 * and ArcLore.
 */
package com.welvelio.atelier;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class DeliveryStore {
  public record Design(String id, String name, String color, List<String> lore, String quality) {}
  public record Pending(String id, String name, String quality) {}
  static final List<String> TIERS =
      List.of("common", "uncommon", "rare", "very_rare", "legendary");

  /**
   * Accepts only a JSON string, returns it stripped, and rejects it if empty or longer than limit
   * code points. The character check runs on the unstripped text, so a trailing newline is
   * rejected, not trimmed. "  Cloak " passes and returns "Cloak".
   */
  static String plain(JsonElement value, int limit) {
    if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
      throw new IllegalArgumentException("Plain text required");
    }
    String raw = value.getAsString();
    String s = raw.strip();
    if (s.isEmpty() || s.codePointCount(0, s.length()) > limit || raw.chars()
        .anyMatch(c -> c < 0x20 || c == 0x7F || c == '<' || c == '>' || c == 0xA7)) {
      throw new IllegalArgumentException("Invalid design text");
    }
    return s;
  }

  static Design parse(String json) {
    // The size cap is applied before parsing.
    if (json == null || json.length() > 16_384) {
      throw new IllegalArgumentException("Invalid design");
    }
    var o = JsonParser.parseString(json).getAsJsonObject();
    String id = plain(o.get("blueprintId"), 36);
    // Used only as a format check, and it throws IllegalArgumentException on a malformed id.
    UUID.fromString(id);
    String quality = plain(o.get("quality"), 16);
    if (!TIERS.contains(quality)) {
      throw new IllegalArgumentException("Invalid quality");
    }
    String color = plain(o.get("color"), 7);
    // For example "#1a2B3c" passes, while "1a2B3c" or "#abc" fail.
    if (!color.matches("#[0-9a-fA-F]{6}")) {
      throw new IllegalArgumentException("Invalid color");
    }
    JsonArray lines = o.getAsJsonArray("lore");
    // Up to six lore lines, each up to 120 code points. An empty array is allowed.
    if (lines == null || lines.size() > 6) {
      throw new IllegalArgumentException("Invalid lore");
    }
    var lore = new ArrayList<String>();
    for (JsonElement line : lines) lore.add(plain(line, 120));
    return new Design(id, plain(o.get("name"), 64), color, List.copyOf(lore), quality);
  }

  public List<Pending> pending(Connection c, UUID player, boolean queuedOnly)
      throws SQLException {
    var rows = new ArrayList<Pending>();
    // queuedOnly restricts the list to orders with a redeem request. At most 25 orders are
    // returned, oldest completion first, with id breaking ties.
    try (var q = c.prepareStatement(
        "SELECT id,snapshot_json FROM dune_kit_sales WHERE buyer_uuid=? AND delivered_at IS NULL"
            + (queuedOnly ? " AND redeem_requested_at IS NOT NULL" : "") +
            " ORDER BY completed_at,id LIMIT 25")) {
      q.setString(1, player.toString());
      try (var r = q.executeQuery()) {
        while (r.next()) {
          // One malformed snapshot throws and aborts the whole listing.
          var d = parse(r.getString(2));
          rows.add(new Pending(r.getString(1), d.name(), d.quality()));
        }
      }
    }
    return rows;
  }

  public Design lock(Connection c, UUID player, UUID order) throws SQLException {
    if (c.getAutoCommit()) throw new SQLException("Fenced inventory transaction required");
    try (var q = c.prepareStatement(
        "SELECT buyer_uuid,snapshot_json,delivered_at FROM dune_kit_sales WHERE id=? FOR UPDATE")) {
      q.setString(1, order.toString());
      try (var r = q.executeQuery()) {
        // A missing order, another buyer's order and an already delivered order all give the same
        // error.
        if (!r.next() || !player.toString().equals(r.getString(1)) ||
            r.getObject(3) != null) {
          throw new SQLException("Paid item receipt unavailable");
        }
        return parse(r.getString(2));
      }
    }
  }

  public void delivered(Connection c, UUID player, UUID order, long now)
      throws SQLException {
    if (c.getAutoCommit()) throw new SQLException("Fenced inventory transaction required");
    // COALESCE keeps an earlier redeem request time. The delivered_at IS NULL condition makes a
    // second call update no rows and throw.
    try (var q = c.prepareStatement(
        "UPDATE dune_kit_sales SET delivered_at=?,redeem_requested_at=COALESCE(redeem_requested_at,?) WHERE id=? AND buyer_uuid=? AND delivered_at IS NULL")) {
      q.setLong(1, now);
      q.setLong(2, now);
      q.setString(3, order.toString());
      q.setString(4, player.toString());
      if (q.executeUpdate() != 1) throw new SQLException("Item receipt already consumed");
    }
  }
}
