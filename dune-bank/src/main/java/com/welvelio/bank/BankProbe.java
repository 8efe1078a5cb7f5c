/*
 * Runs an end-to-end check of BankStore against a real MySQL server named by the MYSQL_TEST_*
 * environment variables, working only in temporary tables. A proxy around the connection rewrites
 * the store's CREATE TABLE statements to CREATE TEMPORARY TABLE. A wallet row is then seeded, and
 * a fixed sequence of deposits, withdrawals, rollbacks, a replayed reference and an overdraft runs
 * on one manual-commit connection. Each step is checked with ok, which throws AssertionError at
 * the first mismatch.
 */
package com.welvelio.bank;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.UUID;

public final class BankProbe {
	/**
	 * Used instead of the assert keyword so the checks run even when the JVM has assertions
	 * disabled.
	 */
	static void ok(boolean v, String m) {
		if (!v)
			throw new AssertionError(m);
	}

	public static void main(String[] args) throws Exception {
		String url = System.getenv("MYSQL_TEST_URL"), u = System.getenv("MYSQL_TEST_USER"),
				pw = System.getenv("MYSQL_TEST_PASSWORD");
		if (url == null || !url.startsWith("jdbc:mysql:") || u == null || pw == null)
			throw new IllegalArgumentException("Private MYSQL_TEST environment required");
		Properties p = new Properties();
		p.setProperty("user", u);
		p.setProperty("password", pw);
		p.setProperty("connectTimeout", "3000");
		p.setProperty("socketTimeout", "5000");
		Class.forName("com.mysql.cj.jdbc.Driver");
		try (Connection raw = DriverManager.getConnection(url, p)) {
			// Wraps the connection so the bank DDL only ever creates temporary tables.
			Connection c = (Connection) Proxy.newProxyInstance(BankProbe.class.getClassLoader(),
					new Class[] { Connection.class }, (o, m, a) -> {
						try {
							// Every call is forwarded to the real connection, and only
							// createStatement results are wrapped, so prepareStatement, commit and
							// rollback behave normally.
							Object r = m.invoke(raw, a);
							if (!m.getName().equals("createStatement"))
								return r;
							Statement first = (Statement) r;
							return Proxy.newProxyInstance(BankProbe.class.getClassLoader(),
									new Class[] { Statement.class }, (so, sm, sa) -> {
										try {
											// Only execute calls with a String first argument are
											// intercepted; text without one of the two bank table
											// prefixes fails the check, and accepted text is
											// rewritten in place before being forwarded.
											if (sm.getName().equals("execute") && sa != null && sa[0] instanceof String s) {
												ok(s.startsWith("CREATE TABLE IF NOT EXISTS dune_player_")
														|| s.startsWith("CREATE TABLE IF NOT EXISTS dune_staff_"),
														"Known bank DDL only");
												sa[0] = s.replaceFirst("CREATE TABLE", "CREATE TEMPORARY TABLE");
											}
											return sm.invoke(first, sa);
										} catch (InvocationTargetException e) {
											throw e.getCause();
										}
									});
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					});
			BankStore.initialize(c);
			// The second call shows that initialize can be repeated, because every statement uses
			// IF NOT EXISTS.
			BankStore.initialize(c);
			// Created on raw because the proxy's prefix check would reject this table name.
			try (Statement q = raw.createStatement()) {
				q.execute(
						"CREATE TEMPORARY TABLE dune_economy_balances(uuid VARCHAR(36) PRIMARY KEY,balance DECIMAL(20,2) NOT NULL)");
			}
			UUID player = UUID.fromString("00000000-0000-0000-0009-000000000001");
			try (PreparedStatement q = raw
					.prepareStatement("INSERT INTO dune_economy_balances VALUES(?,250.25)")) {
				q.setString(1, player.toString());
				q.executeUpdate();
			}
			// The stub grants all three permissions, so staff transfers skip the stored-procedure
			// lookup.
			BankStore s = new BankStore((cx, id) -> new BankStore.Access(true, true, true));
			raw.setAutoCommit(false);
			UUID ref = UUID.randomUUID();
			// This deposit moves 100.10 from the 250.25 wallet into the personal bank, leaving
			// 150.15 in the wallet and 100.10 in the bank.
			s.transfer(raw, player, false, false, new BigDecimal("100.10"), ref);
			raw.commit();
			ok(s.wallet(raw, player).compareTo(new BigDecimal("150.15")) == 0, "wallet cents");
			ok(s.balance(raw, player, false, false).compareTo(new BigDecimal("100.10")) == 0,
					"personal bank cents");
			try {
				// Reusing ref must fail at the reference lookup; the rollback after it releases
				// the row lock taken before the rejection.
				s.transfer(raw, player, false, false, new BigDecimal("100.10"), ref);
				throw new AssertionError("replay accepted");
			} catch (SQLException expected) {
			}
			raw.rollback();
			s.transfer(raw, player, false, true, new BigDecimal("20.05"), UUID.randomUUID());
			raw.rollback();
			ok(s.wallet(raw, player).compareTo(new BigDecimal("150.15")) == 0, "rollback wallet");
			ok(s.ledger(raw, player, false).size() == 1, "rollback receipt");
			s.transfer(raw, player, true, false, new BigDecimal("50.05"), UUID.randomUUID());
			raw.commit();
			ok(s.balance(raw, player, true, false).compareTo(new BigDecimal("50.05")) == 0,
					"staff balance");
			try {
				// The staff wallet holds 50.05, so 50.06 would end at -0.01 and must be refused;
				// the wallet then stays at 250.25 - 100.10 - 50.05 = 100.10.
				s.transfer(raw, player, true, true, new BigDecimal("50.06"), UUID.randomUUID());
				throw new AssertionError("overdraft accepted");
			} catch (SQLException expectedOverdraft) {
			}
			raw.rollback();
			ok(s.wallet(raw, player).compareTo(new BigDecimal("100.10")) == 0, "conservation");
			ok(s.ledger(raw, player, true).size() == 1, "staff receipt");
			System.out.println(
					"PASS actual MySQL TEMP-only: personal/staff exact-cents conservation, rollback, replay rejection and overdraft. No persistent rows changed.");
		}
	}
}
