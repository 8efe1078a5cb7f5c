/*
 * Runs a one-shot check of the clan bank code against a real MySQL database named in a properties
 * file. It opens one connection and shadows the bank tables with session-local temporary copies.
 * It then drives ClanStore and ClanMoneyStore through grade deposits and withdrawals, a replayed
 * operation, an overdraft, a Dunemarks kit purchase with its fee split, and clan bank transfers,
 * checking balances after each step. Everything runs in one transaction that is rolled back at the
 * end, after which the same reads must show empty tables. Any mismatch ends the run with an
 * AssertionError.
 */
package com.welvelio.clans;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public final class ClanBankProbe {
	/**
	 * args[0] must name a properties file that supplies jdbc-url, username and password.
	 */
	public static void main(String[] args) throws Exception { Properties p = new Properties(); try (InputStream in = Files.newInputStream(Path.of(args[0]))) { p.load(in); }
		// The timeouts stop the probe from hanging on an unreachable or stalled server; the MySQL
		// driver reads these values in milliseconds.
		Properties q = new Properties(); q.setProperty("user", p.getProperty("username")); q.setProperty("password", p.getProperty("password")); q.setProperty("connectTimeout", "3000"); q.setProperty("socketTimeout", "5000");
		try (Connection c = DriverManager.getConnection(p.getProperty("jdbc-url"), q)) {
			// Shadow every real table with a temporary copy of its DDL so the probe never touches live rows.
			ClanStore.initialize(c); ClanMoneyStore.initialize(c); ClanMoneyStore.initializeTreasury(c); for (String t : List.of("dune_clan_bank_balances","dune_clan_bank_ledger","dune_clan_operations","dune_clan_kit_orders","dune_clan_wallets","dune_clan_wallet_ledger","dune_staff_bank_wallet","dune_staff_bank_ledger","dune_faction_bank_wallet","dune_faction_bank_ledger","dune_clan_kit_fee_allocations")) { String ddl; try (Statement s = c.createStatement(); ResultSet r = s.executeQuery("SHOW CREATE TABLE "+t)) { r.next(); ddl = r.getString(2); } try (Statement s = c.createStatement()) { s.execute(ddl.replaceFirst("CREATE TABLE ", "CREATE TEMPORARY TABLE ")); } }
			// This table is created by hand rather than copied from its DDL. In MySQL a temporary
			// table hides the permanent one of the same name for this session only, so the wallet
			// reads and writes below land here.
			try (Statement s = c.createStatement()) { s.execute("CREATE TEMPORARY TABLE dune_economy_balances(uuid VARCHAR(36) PRIMARY KEY,balance DECIMAL(20,2) NOT NULL)"); }
			ClanStore.Context ctx = new ClanStore.Context("00000000-0000-0000-0009-000000000001","00000000-0000-4000-8000-000000000002","owner","Synthetic Clan","QA",1L,"00000000-0000-4000-8000-000000000003",1L,"Test Kit","#112233","[]",20L);
			// The lookup given to ClanStore ignores its arguments and always yields ctx. Auto-commit
			// goes off only after every table exists, so the closing rollback covers all rows
			// written from here on.
			try (Statement s = c.createStatement()) { s.execute("CREATE TEMPORARY TABLE dune_players(uuid VARCHAR(36) PRIMARY KEY,faction VARCHAR(64))"); } try (PreparedStatement s = c.prepareStatement("INSERT INTO dune_players VALUES(?,'Atreides')")) { s.setString(1, ctx.uuid()); s.executeUpdate(); } ClanStore s=new ClanStore((connection,player)->ctx); c.setAutoCommit(false); UUID op=UUID.randomUUID(); s.operation(c,op,ctx,"qa"); s.change(c,ctx,Map.of(ClanStore.Grade.common,50L,ClanStore.Grade.rare,10L),"qa-deposit",op.toString());
			if(!s.balances(c,ctx.clan(),false).get(ClanStore.Grade.common).equals(50L)) throw new AssertionError("Deposit mismatch");
			s.change(c,ctx,Map.of(ClanStore.Grade.common,-20L),"qa-withdraw",op.toString());
			// Depositing 50 and withdrawing 20 leaves 30 common, and the rare grade, untouched by
			// the withdrawal, must still be 10.
			EnumMap<ClanStore.Grade,Long> b=s.balances(c,ctx.clan(),false); if(b.get(ClanStore.Grade.common)!=30||b.get(ClanStore.Grade.rare)!=10) throw new AssertionError("Grade conservation");
			// Reusing op must fail with SQLState 23000, the integrity-constraint class, and any
			// other SQL error is rethrown. InnoDB undoes only the failing statement, so the
			// transaction stays usable.
			try{s.operation(c,op,ctx,"qa-replay");throw new AssertionError("Replay accepted");}catch(SQLException exp){if(!"23000".equals(exp.getSQLState()))throw exp;}
			// Withdrawing 31 common exceeds the 30 held, so the change must be refused with a
			// message containing "insufficient".
			try{s.change(c,ctx,Map.of(ClanStore.Grade.common,-31L),"qa-overdraft","qa");throw new AssertionError("Overdraft accepted");}catch(SQLException exp){if(!exp.getMessage().contains("insufficient"))throw exp;}
			// Seeds the player's wallet with 250.00 for the Dunemarks steps that follow.
			try (PreparedStatement t=c.prepareStatement("INSERT INTO dune_economy_balances(uuid,balance) VALUES(?,250.00)")) { t.setString(1,ctx.uuid()); t.executeUpdate(); }
			// The fee row must split 20 as 3, 1 and 16, which is 15, 5 and 80 percent; intValue
			// drops any fraction. The wallet must then hold 250.00 less the 20 charged, which is
			// 230.00.
			s.payDunemarks(c,ctx); new ClanMoneyStore().treasuryFee(c,ctx,op); s.orderDunemarks(c,op,ctx); try (Statement t=c.createStatement(); ResultSet r=t.executeQuery("SELECT faction_tax,server_tax,crafting_sink FROM dune_clan_kit_fee_allocations")) { r.next(); if(r.getBigDecimal(1).intValue()!=3||r.getBigDecimal(2).intValue()!=1||r.getBigDecimal(3).intValue()!=16) throw new AssertionError("15/5/80 allocation mismatch"); } if(s.wallet(c,UUID.fromString(ctx.uuid())).compareTo(new BigDecimal("230.00"))!=0) throw new AssertionError("Wallet debit mismatch");
			// compareTo ignores scale. A deposit of 100.10 takes the bank from 0 to 100.10 and the
			// wallet from 230.00 to 129.90. A withdrawal of 20.05 then leaves the bank at 80.05
			// and the wallet at 149.95.
			ClanMoneyStore bank=new ClanMoneyStore(); bank.transfer(c,ctx,new BigDecimal("100.10"),false,UUID.randomUUID()); if(bank.balance(c,ctx.clan(),false).compareTo(new BigDecimal("100.10"))!=0||s.wallet(c,UUID.fromString(ctx.uuid())).compareTo(new BigDecimal("129.90"))!=0) throw new AssertionError("Dunemarks deposit conservation"); bank.transfer(c,ctx,new BigDecimal("20.05"),true,UUID.randomUUID()); if(bank.balance(c,ctx.clan(),false).compareTo(new BigDecimal("80.05"))!=0||s.wallet(c,UUID.fromString(ctx.uuid())).compareTo(new BigDecimal("149.95"))!=0) throw new AssertionError("Dunemarks withdrawal conservation");
			// The common ledger deltas, +50 and -20, must sum to 30, so the refused overdraft must
			// have written no row. The rollback then discards every write made since auto-commit
			// went off.
			try (Statement t=c.createStatement(); ResultSet r=t.executeQuery("SELECT cost_spice,cost_dunemarks,payment_currency FROM dune_clan_kit_orders")) { r.next(); if(r.getLong(1)!=0||r.getBigDecimal(2).intValue()!=20||!"dunemarks".equals(r.getString(3)))throw new AssertionError("Kit currency mismatch"); } try (Statement t=c.createStatement(); ResultSet r=t.executeQuery("SELECT SUM(delta) FROM dune_clan_bank_ledger WHERE quality='common'")) { r.next(); if(r.getLong(1)!=30) throw new AssertionError("Ledger conservation"); } c.rollback();
			// The temporary tables survive the rollback, so these reads see them emptied. An
			// unlocked balance read of a missing clan row yields 0.00.
			if(s.balances(c,ctx.clan(),false).values().stream().anyMatch(v->v!=0)||!s.ledger(c,ctx.clan()).isEmpty())throw new AssertionError("Rollback retained QA rows"); if(s.wallet(c,UUID.fromString(ctx.uuid())).signum()!=0) throw new AssertionError("Wallet rollback failed"); if(bank.balance(c,ctx.clan(),false).signum()!=0||!bank.ledger(c,ctx.clan()).isEmpty()) throw new AssertionError("Dunemarks bank rollback failed"); try (Statement t=c.createStatement(); ResultSet r=t.executeQuery("SELECT COUNT(*) FROM dune_clan_kit_fee_allocations")) { r.next(); if(r.getLong(1)!=0) throw new AssertionError("Fee rollback retained receipt"); } System.out.println("PASS actual MySQL: 15pct actual-faction tax / 5pct server tax / exact crafting sink rollback; Dunemarks wallet purchase and clan bank transfers preserve cents, receipts and conservation; overdraft/replay rejected; full rollback. TEMPORARY tables only. No real funds or items changed.");
	}}
}
