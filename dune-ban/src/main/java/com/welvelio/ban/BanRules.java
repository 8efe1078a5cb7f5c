/*
 * Static validators for moderation input; each returns the accepted value or throws
 * IllegalArgumentException carrying a message meant for the command sender.
 */
package com.welvelio.ban;

import java.time.Duration;
import java.time.Instant;
import java.util.UUID;

public final class BanRules {
    private BanRules() { }
    public static String scope(String value) { if (!"local".equals(value) && !"global".equals(value)) throw new IllegalArgumentException("Choose local or global scope."); return value; }
    public static String reason(String value) {
        // The 5-character floor applies to the trimmed text but the 500 cap to the raw text, so "
        // abcd " fails; control characters such as newlines, and code point 167, are rejected
        // anywhere in the string.
        if (value == null || value.trim().length() < 5 || value.length() > 500 || value.codePoints().anyMatch(cp -> Character.isISOControl(cp) || cp == 167)) throw new IllegalArgumentException("Use a single-line reason of 5–500 characters.");
        return value.trim();
    }
    /**
     * Accepts 3 to 16 ASCII letters, digits or underscores and returns the value unchanged.
     */
    public static String username(String value) { if (value == null || !value.matches("[A-Za-z0-9_]{3,16}")) throw new IllegalArgumentException("Use an exact Java username, or select an online Bedrock player in the GUI."); return value; }
    public static long created(String value) {
        // Expects an ISO-8601 instant; a parse failure and a non-positive result both end in the
        // same message.
        try { long result = Instant.parse(value).toEpochMilli(); if (result <= 0) throw new IllegalArgumentException(); return result; } catch (Exception e) { throw new IllegalArgumentException("Use the exact created timestamp from the ban list."); }
    }
    public static Long duration(Duration duration) {
        if (duration == null) return null; long millis; try { millis = duration.toMillis(); } catch (ArithmeticException e) { throw new IllegalArgumentException("Invalid duration."); }
        // The bounds are inclusive, from 1000 ms up to 3650 days in milliseconds; a null duration
        // means permanent and skips both checks.
        if (millis < 1000 || millis > Duration.ofDays(3650).toMillis()) throw new IllegalArgumentException("Duration must be one second to ten years, or permanent.");
        return millis;
    }
    public static void target(UUID actor, UUID target, boolean op, boolean protectedTarget) {
        if (actor == null || target == null || actor.equals(target) || op || protectedTarget) throw new IllegalArgumentException("You cannot punish yourself, an operator or a protected account.");
    }
}
