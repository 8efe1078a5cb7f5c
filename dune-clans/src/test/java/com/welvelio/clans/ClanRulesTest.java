/*
 * Tests the clan kit rules without a server: how KitFeeStore splits a fee, when
 * ClanStore.Context.kitMatches refuses a purchase and how DuneClans.lore reads lore text. It then
 * runs ClanBankProbe against MariaDB, passing a properties file built from DuneClansTest.env.
 */
package com.welvelio.clans;

import static com.welvelio.clans.DuneClansTest.env;
import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClanRulesTest {
    /**
     * Every context built here shares all other fields, so a test can vary only the blueprint id,
     * version and price.
     */
    private static ClanStore.Context kit(String blueprint, long version, long price) {
        return new ClanStore.Context("u", "clan", "member", "Sand Clan", "SC", 1, blueprint, version, "Sand Walker", "#112233", null, price);
    }

    @Test void feeSplitRoundsSharesDownAndRefusesThirdDecimals() throws Exception {
        KitFeeStore.Split s = KitFeeStore.split(new BigDecimal("10.99"));
        // 10.99 gives the faction 1.64 and the server 0.54, each rounded down, and the sink takes
        // the rest: 10.99 - 1.64 - 0.54 = 8.81, so the parts add back to the total.
        assertEquals(List.of("10.99", "1.64", "0.54", "8.81"), Stream.of(s.total(), s.faction(), s.server(), s.sink()).map(BigDecimal::toPlainString).toList());
        for (String bad : List.of("1.005", "0", "1000000.01")) assertThrows(SQLException.class, () -> KitFeeStore.split(new BigDecimal(bad)), bad);
    }

    @Test void kitMatchesOnlyTheShownKitWithinPriceBounds() throws Exception {
        // Prices 1 and 1000000 are the inclusive bounds and must not throw.
        for (long price : new long[] {1, 1_000_000}) kit("b", 1, price).kitMatches(kit("b", 1, price));
        for (long price : new long[] {0, 1_000_001})
            assertEquals("Kit price is outside the allowed bounds.", assertThrows(SQLException.class, () -> kit("b", 1, price).kitMatches(kit("b", 1, price))).getMessage());
        // A null or different blueprint, a different version or a different price from the kit
        // that was shown is each refused with the same message.
        for (ClanStore.Context now : List.of(kit(null, 1, 20), kit("c", 1, 20), kit("b", 2, 20), kit("b", 1, 21)))
            assertEquals("The kit changed. Review its current design and price.", assertThrows(SQLException.class, () -> now.kitMatches(kit("b", 1, 20))).getMessage());
    }

    @Test void loreTakesFourPlainLinesOfAtMostEightyCharacters() {
        String eighty = "a".repeat(80);
        assertEquals(List.of(), DuneClans.lore(null));
        assertEquals(List.of(eighty, "b", "c", "d"), DuneClans.lore("[\"" + eighty + "\",\"b\",\"c\",\"d\"]"));
        // Five lines, 81 characters, a § color code and a tab are each refused with
        // IllegalArgumentException.
        for (String bad : List.of("[\"a\",\"b\",\"c\",\"d\",\"e\"]", "[\"" + eighty + "a\"]", "[\"\u00a7cred\"]", "[\"tab\\there\"]"))
            assertThrows(IllegalArgumentException.class, () -> DuneClans.lore(bad), bad);
    }

    @Test void clanBankProbePassesAgainstMariaDb(@TempDir Path dir) throws Exception {
        Path properties = Files.writeString(dir.resolve("database.properties"), "jdbc-url=" + env("MYSQL_TEST_URL")
                + "\nusername=" + env("MYSQL_TEST_USER") + "\npassword=" + env("MYSQL_TEST_PASSWORD") + "\n");
        ClanBankProbe.main(new String[] {properties.toString()});
    }
}
