/*
 * Immutable ban row, with helpers that render its millisecond timestamps as ISO-8601 instants and
 * build the multi-line kick message.
 */
package com.welvelio.ban;

import java.time.Instant;
import java.util.UUID;

public record BanRecord(UUID id, UUID player, String name, UUID actor, String actorName, String reason, long created, Long expires, String source) {
    public String createdText() { return Instant.ofEpochMilli(created).toString(); }
    /**
     * A null expiry marks a permanent ban and prints as "forever".
     */
    public String expiresText() { return expires == null ? "forever" : Instant.ofEpochMilli(expires).toString(); }
    public String notice() { return "Maplecrest network ban\n" + reason + "\nReference: " + id + "\nExpires: " + expiresText() + "\nAppeal: https://support.maplecrest.example/appeal.php"; }
}
