/*
 * Exercises BanStore and BanRules the way a caller would. It covers adding bans with argument
 * checks, the limit of one active ban, expiry, removal that needs the exact creation time, and the
 * rule checks on their own. Each test builds its own store, which is initialised before use, and
 * uses fresh random player and actor UUIDs so rows left by other tests do not interfere.
 */
package com.welvelio.ban;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.SQLException;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** BanStore and BanRules as a moderation caller uses them, against the MariaDB named by MYSQL_TEST_*. */
class BanStoreTest {
    static String env(String key) { String value = System.getenv(key); assertNotNull(value, key + " must name the test MariaDB"); return value; }
    static BanStore store() throws SQLException { BanStore store = new BanStore(env("MYSQL_TEST_URL"), env("MYSQL_TEST_USER"), env("MYSQL_TEST_PASSWORD")); store.initialize(); return store; }
    /**
     * Argument problems surface as IllegalArgumentException, while conflicts the store rejects
     * surface as SQLException.
     */
    static void refused(Executable call) { assertThrows(IllegalArgumentException.class, call); }
    private final UUID player = UUID.randomUUID(), actor = UUID.randomUUID();

    @Test void addRefusesBadInputAndASecondActiveBan() throws Exception {
        BanStore store = store();
        // A padded short reason, a bad source name and a self-ban are all refused; the add that
        // follows succeeds, so none of them stored a ban.
        refused(() -> store.add(player, "Paul", actor, "Stilgar", " no ", null, "test"));
        refused(() -> store.add(player, "Paul", actor, "Stilgar", "Spice smuggling", null, "Bad Source"));
        refused(() -> store.add(player, "Paul", player, "Paul", "Spice smuggling", null, "test"));
        store.add(player, "Paul", actor, "Stilgar", "Spice smuggling", null, "test");
        // A second active ban for the same player is rejected as an SQLException, not an argument
        // error.
        assertThrows(SQLException.class, () -> store.add(player, "Paul", actor, "Stilgar", "Second offence", null, "test"));
    }

    @Test void expiredBanLeavesActiveAndIsReplaced() throws Exception {
        BanStore store = store();
        // 1000 ms is the shortest accepted duration, since 999 ms is refused in rulesRefuse.
        BanRecord first = store.add(player, "Paul", actor, "Stilgar", "Short cooldown", BanRules.duration(Duration.ofMillis(1000)), "test");
        assertTrue(store.active().contains(first));
        // 1.5 s is past the one-second expiry.
        Thread.sleep(1500);
        assertFalse(store.active().contains(first));
        BanRecord second = store.add(player, "Paul", actor, "Stilgar", "Repeat offence", null, "test");
        // Once the old ban has expired, a new one can be added, and find returns the new one.
        assertEquals(second, store.find(player));
    }

    @Test void removeNeedsTheCurrentCreatedTime() throws Exception {
        BanStore store = store(); BanRecord ban = store.add(player, "Paul", actor, "Stilgar", "Spice smuggling", null, "test");
        // A creation time off by 1 ms fails and leaves the ban in place.
        assertThrows(SQLException.class, () -> store.remove(player, ban.created() - 1, "Stilgar", "Appeal accepted"));
        assertEquals(ban, store.find(player));
        // Parsing createdText back with BanRules.created gives the exact value remove needs.
        assertTrue(store.remove(player, BanRules.created(ban.createdText()), "Stilgar", "Appeal accepted"));
        assertNull(store.find(player));
    }

    @Test void onlineWithNoPlayersAsksNothing() throws Exception {
        // The connection source throws if used, so an empty result shows online queries nothing
        // for an empty set.
        assertEquals(List.of(), new BanStore(() -> { throw new SQLException("no query expected"); }).online(Set.of()));
    }

    @Test void rulesRefuse() {
        refused(() -> BanRules.duration(Duration.ofMillis(999)));
        // Long.MAX_VALUE seconds is refused with IllegalArgumentException rather than any other
        // error.
        refused(() -> BanRules.duration(Duration.ofSeconds(Long.MAX_VALUE)));
        refused(() -> BanRules.username("ab"));
        // A well-formed timestamp at epoch zero is refused, as is text that is not a timestamp.
        refused(() -> BanRules.created("1970-01-01T00:00:00Z"));
        refused(() -> BanRules.created("yesterday"));
        // Self-targeting is refused, and so is either flag set on its own; a distinct target with
        // both flags false passes.
        refused(() -> BanRules.target(actor, actor, false, false));
        refused(() -> BanRules.target(actor, player, true, false));
        refused(() -> BanRules.target(actor, player, false, true));
        assertDoesNotThrow(() -> BanRules.target(actor, player, false, false));
    }
}
