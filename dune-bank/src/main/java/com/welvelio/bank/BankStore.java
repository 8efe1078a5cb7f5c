/*
 * Keeps player bank accounts and one shared staff account in MySQL, and moves Dunemarks between a
 * player's economy wallet and one of those accounts, recording each move in a ledger. transfer
 * performs every balance change and needs a connection with auto-commit off. It validates the
 * amount through amount, checks staff rights through the injected AccessReader, locks the account
 * row through balance, and then updates wallet, account and ledger; the caller commits or rolls
 * back. wallet, ledger and faction only read.
 */
package com.welvelio.bank;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public final class BankStore {
	/**
	 * lockedAccess reads each flag from a 0/1 column; transfer needs view plus deposit or
	 * withdraw, matching the direction.
	 */
	public record Access(boolean view, boolean deposit, boolean withdraw) {
	}

	public record Entry(String id, String action, BigDecimal delta, BigDecimal balance, long time) {
	}

	public record FactionView(String faction, BigDecimal balance, List<Entry> ledger) {
	}
	/**
	 * The public constructor binds the stored-procedure reader, while the package-private one
	 * accepts any reader.
	 */
	@FunctionalInterface interface AccessReader { Access read(Connection c, UUID p) throws SQLException; }
	private final AccessReader access;
	public BankStore() { this(BankStore::lockedAccess); }
	BankStore(AccessReader a) { access = a; }
	public static void initialize(Connection c) throws SQLException {
		// The CHECK constraints forbid negative balances and limit the staff wallet to the single
		// key 'network'. The UNIQUE reference column allows one ledger row per transfer reference.
		for (String s : List.of(
"CREATE TABLE IF NOT EXISTS dune_player_banks(player_uuid VARCHAR(36) PRIMARY KEY,balance DECIMAL(20,2) NOT NULL DEFAULT 0,updated_at BIGINT NOT NULL,CHECK(balance>=0)) ENGINE=InnoDB",
"CREATE TABLE IF NOT EXISTS dune_player_bank_ledger(id VARCHAR(36) PRIMARY KEY,player_uuid VARCHAR(36) NOT NULL,action VARCHAR(32) NOT NULL,delta DECIMAL(20,2) NOT NULL,balance_after DECIMAL(20,2) NOT NULL,created_at BIGINT NOT NULL,reference VARCHAR(100) NOT NULL UNIQUE) ENGINE=InnoDB",
"CREATE TABLE IF NOT EXISTS dune_staff_bank_wallet(account_key VARCHAR(16) PRIMARY KEY,balance DECIMAL(20,2) NOT NULL DEFAULT 0,updated_at BIGINT NOT NULL,CHECK(balance>=0),CHECK(account_key='network')) ENGINE=InnoDB",
"CREATE TABLE IF NOT EXISTS dune_staff_bank_ledger(id VARCHAR(36) PRIMARY KEY,player_uuid VARCHAR(36) NOT NULL,action VARCHAR(32) NOT NULL,delta DECIMAL(20,2) NOT NULL,balance_after DECIMAL(20,2) NOT NULL,created_at BIGINT NOT NULL,reference VARCHAR(100) NOT NULL UNIQUE) ENGINE=InnoDB"))
			try (Statement q = c.createStatement()) {
				q.execute(s);
			}
	}
	static void requireTransaction(Connection c) throws SQLException {
		// FOR UPDATE row locks and the multi-statement transfer only hold together inside an open
		// transaction.
		if (c.getAutoCommit())
			throw new SQLException("A fenced player transaction is required.");
	}
	public static BigDecimal amount(BigDecimal v) throws SQLException {
		if (v == null)
			throw new SQLException("Invalid Dunemarks amount.");
		try {
			// UNNECESSARY throws when rounding would be needed, so 1.5 becomes 1.50 but 1.005 is
			// rejected rather than rounded.
			v = v.setScale(2, RoundingMode.UNNECESSARY);
		} catch (ArithmeticException e) {
			throw new SQLException("Use at most two decimal places.");
		}
		// The accepted range is 0.01 to 1000000.00 inclusive.
		if (v.signum() <= 0 || v.compareTo(new BigDecimal("1000000.00")) > 0)
			throw new SQLException("Use an amount between 0.01 and 1000000 Dunemarks.");
		return v;
	}
	static Access lockedAccess(Connection c, UUID p) throws SQLException {
		// The procedure's results must hold exactly one row whose player_uuid equals p. No result
		// set means access is denied, no row or a different uuid fails verification, and a second
		// row counts as ambiguous.
		try (CallableStatement q = c.prepareCall("CALL dune_staff_bank_access_lock(?)")) {
			q.setString(1, p.toString());
			boolean has = q.execute();
			// Skip update counts until the first result set or the end of results.
			while (!has && q.getUpdateCount() != -1)
				has = q.getMoreResults();
			if (!has)
				throw new SQLException("Staff bank access denied.");
			try (ResultSet r = q.getResultSet()) {
				if (!r.next() || !p.toString().equals(r.getString("player_uuid")))
					throw new SQLException("Staff identity verification failed.");
				Access result = new Access(flag(r, "can_view"), flag(r, "can_deposit"), flag(r, "can_withdraw"));
				if (r.next())
					throw new SQLException("Ambiguous staff identity.");
				return result;
			}
		}
	}
	private static boolean flag(ResultSet r, String n) throws SQLException {
		int v = r.getInt(n);
		// getInt returns 0 for SQL NULL, so wasNull keeps a NULL flag from reading as false; any
		// value other than 0 or 1 is rejected.
		if (r.wasNull() || !(v == 0 || v == 1))
			throw new SQLException("Invalid staff permissions.");
		return v == 1;
	}
	public Access permissions(Connection c, UUID p) throws SQLException {
		return access.read(c, p);
	}
	public BigDecimal wallet(Connection c,UUID p)throws SQLException{try(PreparedStatement q=c.prepareStatement("SELECT balance FROM dune_economy_balances WHERE uuid=?")){q.setString(1,p.toString());try(ResultSet r=q.executeQuery()){return r.next()?r.getBigDecimal(1):new BigDecimal("0.00");}}}
	public BigDecimal balance(Connection c, UUID p, boolean staff, boolean lock) throws SQLException {
		// The staff account is one shared row keyed 'network'; personal accounts are keyed by
		// player uuid. With lock set, a zero-balance row is upserted first, and its no-op ON
		// DUPLICATE clause keeps any existing balance, so the FOR UPDATE read below has a row to
		// lock even for a new account.
		String t=staff?"dune_staff_bank_wallet":"dune_player_banks", k=staff?"account_key":"player_uuid", id=staff?"network":p.toString();if(lock){requireTransaction(c);try(PreparedStatement q=c.prepareStatement("INSERT INTO "+t+"("+k+",balance,updated_at) VALUES(?,0,?) ON DUPLICATE KEY UPDATE "+k+"="+k)){q.setString(1,id);q.setLong(2,System.currentTimeMillis());q.executeUpdate();}}
		try (PreparedStatement q = c.prepareStatement("SELECT balance FROM " + t + " WHERE " + k + "=?" + (lock ? " FOR UPDATE" : ""))) {
			q.setString(1, id);
			try (ResultSet r = q.executeQuery()) {
				BigDecimal b = r.next() ? r.getBigDecimal(1) : new BigDecimal("0.00");
				if (b.signum() < 0)throw new SQLException("Invalid bank balance.");return b;
			}
		}
	}
	/**
	 * Returns at most the 12 newest rows, with created_at ties ordered by id. The staff ledger is
	 * not filtered by p, so every caller sees the same staff rows.
	 */
	public List<Entry> ledger(Connection c,UUID p,boolean staff) throws SQLException{String sql="SELECT id,action,delta,balance_after,created_at FROM "+(staff?"dune_staff_bank_ledger":"dune_player_bank_ledger WHERE player_uuid=?")+" ORDER BY created_at DESC,id DESC LIMIT 12";List<Entry>e=new ArrayList<>();try(PreparedStatement q=c.prepareStatement(sql)){if(!staff)q.setString(1,p.toString());try(ResultSet r=q.executeQuery()){while(r.next())e.add(new Entry(r.getString(1),r.getString(2),r.getBigDecimal(3),r.getBigDecimal(4),r.getLong(5)));}}return e;}

	public FactionView faction(Connection c, UUID p) throws SQLException {
		String f;
		try (PreparedStatement q = c.prepareStatement("SELECT faction FROM dune_players WHERE uuid=?")) {
			q.setString(1, p.toString());
			try (ResultSet r = q.executeQuery()) {
				// A missing player, a null faction, a name outside the five known factions after
				// lowercasing, or a second matching row stops the lookup before the treasury is
				// read.
				if (!r.next() || r.getString(1) == null)
					throw new SQLException("Choose your faction before viewing its treasury.");
				f = r.getString(1).toLowerCase(Locale.ROOT);
				if (!Set.of("fremen", "atreides", "harkonnen", "corrino", "ordos").contains(f)
						|| r.next())
					throw new SQLException("Your faction could not be verified.");
			}
		}
		BigDecimal b;
		try (PreparedStatement q = c
				.prepareStatement("SELECT balance FROM dune_faction_bank_wallet WHERE faction_id=?")) {
			q.setString(1, f);
			try (ResultSet r = q.executeQuery()) {
				b = r.next() ? r.getBigDecimal(1) : new BigDecimal("0.00");
				if (b.signum() < 0)
					throw new SQLException("Invalid faction bank balance.");
			}
		}
		List<Entry> e = new ArrayList<>();
		try (PreparedStatement q = c.prepareStatement(
				"SELECT id,action,delta,balance_after,created_at FROM dune_faction_bank_ledger WHERE faction_id=? ORDER BY created_at DESC,id DESC LIMIT 12")) {
			q.setString(1, f);
			try (ResultSet r = q.executeQuery()) {
				while (r.next())
					e.add(new Entry(r.getString(1), r.getString(2), r.getBigDecimal(3),
							r.getBigDecimal(4), r.getLong(5)));
			}
		}
		return new FactionView(f, b, e);
	}
	/**
	 * The transaction check, amount validation and staff permission check run before the account
	 * row is created or locked. balance then locks the row, and after is computed from it: a 20.05
	 * withdrawal from 100.10 gives 80.05, while a deposit adds. A result below zero or above
	 * 1000000000000.00 is refused, and a reference already in the ledger is refused as a replay.
	 */
	public void transfer(Connection c,UUID p,boolean staff,boolean withdraw,BigDecimal requested,UUID ref)throws SQLException{requireTransaction(c);BigDecimal v=amount(requested);if(staff){Access a=permissions(c,p);if(!a.view||(withdraw?!a.withdraw:!a.deposit))throw new SQLException("Staff bank access denied.");}BigDecimal b=balance(c,p,staff,true),after=b.add(withdraw?v.negate():v);if(after.signum()<0||after.compareTo(new BigDecimal("1000000000000.00"))>0)throw new SQLException("Bank funds are insufficient or exceed the limit.");String ledgerTable=staff?"dune_staff_bank_ledger":"dune_player_bank_ledger";try(PreparedStatement q=c.prepareStatement("SELECT id FROM "+ledgerTable+" WHERE reference=?")){q.setString(1,ref.toString());try(ResultSet r=q.executeQuery()){if(r.next())throw new SQLException("This transfer was already recorded.");}}
 // A deposit debits the wallet only if it holds at least v; a withdrawal first makes sure a wallet
 // row exists, then credits it. The account update matches the balance read earlier, so if that
 // balance has changed, no row is updated and the call fails. Withdrawals store a negative delta.
 // A failure after the wallet update leaves earlier writes in the transaction, so the caller must
 // roll back.
 if(withdraw){try(PreparedStatement q=c.prepareStatement("INSERT INTO dune_economy_balances(uuid,balance) VALUES(?,0) ON DUPLICATE KEY UPDATE uuid=uuid")){q.setString(1,p.toString());q.executeUpdate();}}try(PreparedStatement q=c.prepareStatement("UPDATE dune_economy_balances SET balance=balance"+(withdraw?"+":"-")+"? WHERE uuid=?"+(withdraw?"":" AND balance>=?"))){q.setBigDecimal(1,v);q.setString(2,p.toString());if(!withdraw)q.setBigDecimal(3,v);if(q.executeUpdate()!=1)throw new SQLException("Not enough wallet Dunemarks or wallet unavailable.");}String bankTable=staff?"dune_staff_bank_wallet":"dune_player_banks",k=staff?"account_key":"player_uuid";try(PreparedStatement q=c.prepareStatement("UPDATE "+bankTable+" SET balance=?,updated_at=? WHERE "+k+"=? AND balance=?")){q.setBigDecimal(1,after);q.setLong(2,System.currentTimeMillis());q.setString(3,staff?"network":p.toString());q.setBigDecimal(4,b);if(q.executeUpdate()!=1)throw new SQLException("Bank changed. Refresh before retrying.");}try(PreparedStatement q=c.prepareStatement("INSERT INTO "+ledgerTable+"(id,player_uuid,action,delta,balance_after,created_at,reference) VALUES(?,?,?,?,?,?,?)")){q.setString(1,UUID.randomUUID().toString());q.setString(2,p.toString());q.setString(3,withdraw?"withdraw":"deposit");q.setBigDecimal(4,withdraw?v.negate():v);q.setBigDecimal(5,after);q.setLong(6,System.currentTimeMillis());q.setString(7,ref.toString());q.executeUpdate();}}
}
