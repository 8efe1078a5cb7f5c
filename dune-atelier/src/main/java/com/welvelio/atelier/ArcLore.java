/*
 * Loads a bundled JSON quest story once, during class initialisation, and checks that its chapters
 * match the quality tiers in DeliveryStore and the targets, minimum prices and rewards in
 * ArcStore. After that it serves each chapter's description and kit template name by index. A
 * missing resource, unreadable stream or any mismatch throws IllegalStateException, so class
 * initialisation fails before any story text is served.
 */
package com.welvelio.atelier;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

final class ArcLore {
  private static final JsonArray CHAPTERS = load();

  private static JsonArray load() {
    try (InputStream in = ArcLore.class.getResourceAsStream(
        "/kit-quest-arc-v1.json")) {
      if (in == null) throw new IllegalStateException("Canonical quest story missing");
      JsonArray rows = JsonParser
          .parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
          .getAsJsonObject()
          .getAsJsonArray("chapters");
      // The story must have exactly one chapter per tier.
      if (rows.size() != DeliveryStore.TIERS.size()) throw new IllegalStateException("Invalid chapter count");
      for (int i = 0; i < rows.size(); i++) {
        JsonObject row = rows.get(i).getAsJsonObject();
        // The JSON holds whole dunemarks while ArcStore holds cents, hence the multiply by 100:
        // minimumPriceDunemarks 100 matches MINIMUM[0] of 10_000. Each row's index must also equal
        // its position in the array.
        if (row.get("index").getAsInt() != i || !row.get("quality")
            .getAsString().equals(DeliveryStore.TIERS.get(i)) || row.get("targetSales")
            .getAsInt() != ArcStore.TARGETS[i] || row.get("minimumPriceDunemarks")
            .getAsLong() * 100L != ArcStore.MINIMUM[i] || row.get("rewardDunemarks")
            .getAsLong() * 100L != ArcStore.REWARDS[i])
          throw new IllegalStateException("Canonical quest economy mismatch");
      }
      return rows;
    } catch (IOException e) {
      throw new IllegalStateException("Canonical story unavailable", e);
    }
  }

  /**
   * Neither accessor range-checks index, so an out-of-range value throws from the JSON array
   * lookup.
   */
  static String description(int index) {
    return CHAPTERS.get(index).getAsJsonObject().get("description").getAsString();
  }

  static String templateName(int index) {
    return CHAPTERS.get(index).getAsJsonObject().getAsJsonObject("kitTemplate")
        .get("name").getAsString();
  }
}
