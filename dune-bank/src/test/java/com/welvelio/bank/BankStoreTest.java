/*
 * Checks BankStore's amount rule, its refusal of overdrafts and its reading of staff access flags
 * against a live MariaDB, then runs BankProbe and requires its printed report to begin with PASS.
 * Rows are written through the db and sql helpers of DuneBankTest. They are keyed by a random
 * player UUID that JUnit creates anew for each test method's instance.
 */
package com.welvelio.bank;

import static com.welvelio.bank.DuneBankTest.db;
import static com.welvelio.bank.DuneBankTest.sql;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/** The rules the bank menus rest on, and the BankProbe job, against the MariaDB named by MYSQL_TEST_*. */
class BankStoreTest {
    private final UUID player = UUID.randomUUID();

    /**
     * amount must return the value at scale 2 (1.5 becomes 1.50, 1000000 becomes 1000000.00) and
     * throw SQLException for a third decimal, for zero and for anything above 1000000.00; each bad
     * string is the assertion message, so a failure names it.
     */
    @Test void amountKeepsTwoDecimalsWithinOneMillion() throws Exception {
        assertEquals(new BigDecimal("1.50"), BankStore.amount(new BigDecimal("1.5")));
        assertEquals(new BigDecimal("1000000.00"), BankStore.amount(new BigDecimal("1000000")));
        for (String bad : new String[] { "1.005", "0", "0.00", "1000000.01" })
            assertThrows(SQLException.class, () -> BankStore.amount(new BigDecimal(bad)), bad);
    }

    @Test void overdraftOfBankOrWalletIsRefused() throws Exception {
        try (Connection c = db()) {
            BankStore.initialize(c);
            sql("INSERT INTO dune_economy_balances(uuid,balance) VALUES(?,5.00)", player.toString());
            BankStore store = new BankStore();
            c.setAutoCommit(false);
            // The call with true as the fourth argument moves 0.01 while the bank is empty, and
            // the one with false moves 5.01, one cent more than the 5.00 wallet; both must throw,
            // and each is rolled back so nothing partial carries into the next.
            assertThrows(SQLException.class, () -> store.transfer(c, player, false, true, new BigDecimal("0.01"), UUID.randomUUID()));
            c.rollback();
            assertThrows(SQLException.class, () -> store.transfer(c, player, false, false, new BigDecimal("5.01"), UUID.randomUUID()));
            c.rollback();
            // After both rollbacks the wallet must still read 5.00 and the bank zero; compareTo
            // ignores scale, so 5.0 would pass as well.
            assertEquals(0, new BigDecimal("5.00").compareTo(store.wallet(c, player)));
            assertEquals(0, store.balance(c, player, false, false).signum());
        }
    }

    @Test void lockedAccessReadsOnlyFlagsOfZeroOrOne() throws Exception {
        sql("INSERT INTO dune_staff_bank_access VALUES(?,1,0,1)", player.toString());
        try (Connection c = db()) {
            c.setAutoCommit(false);
            // The row's flags 1,0,1 map in column order to Access(true,false,true); commit ends
            // the transaction opened by turning autocommit off.
            assertEquals(new BankStore.Access(true, false, true), BankStore.lockedAccess(c, player));
            c.commit();
            // A flag of 2 is neither 0 nor 1, so lockedAccess must reject the row with this exact
            // message rather than read it as true.
            sql("UPDATE dune_staff_bank_access SET can_deposit=2 WHERE player_uuid=?", player.toString());
            assertEquals("Invalid staff permissions.", assertThrows(SQLException.class, () -> BankStore.lockedAccess(c, player)).getMessage());
        }
    }

    @Test void bankProbePasses() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        // System.out is swapped to capture BankProbe's report and restored in finally even when
        // main throws, so later tests print to the console again.
        try { BankProbe.main(new String[0]); } finally { System.setOut(out); }
        assertTrue(printed.toString().startsWith("PASS "), printed.toString());
    }
}
