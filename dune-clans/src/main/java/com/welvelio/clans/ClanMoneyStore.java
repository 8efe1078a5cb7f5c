/*
 * Keeps a clan's Dunemarks bank as one balance row per clan plus a ledger, and moves money between
 * that bank and a player's row in dune_economy_balances. transfer and purchase require an open
 * transaction, lock the clan row by calling balance with lock set, and pass the locked value to
 * the private change. change writes the new balance only if the row still holds that value, then
 * records a ledger entry. amount normalises every transfer and price to two decimals within a
 * fixed range. Commit and rollback are left to the caller.
 */
package com.welvelio.clans;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class ClanMoneyStore {
	/**
	 * One ledger row as read by ledger: delta is signed, balance is the clan balance after that
	 * row, and time is created_at.
	 */
	public record Entry(String id,String action,BigDecimal delta,BigDecimal balance,long time){}
	/**
	 * The CHECK keeps a stored balance from going below zero, and the (clan_id, created_at) index
	 * serves the newest-first listing in ledger. IF NOT EXISTS lets repeat calls pass without
	 * error.
	 */
	public static void initialize(Connection c)throws SQLException{for(String sql:List.of("CREATE TABLE IF NOT EXISTS dune_clan_wallets(clan_id VARCHAR(36) PRIMARY KEY,balance DECIMAL(20,2) NOT NULL DEFAULT 0,updated_at BIGINT NOT NULL,CHECK(balance>=0)) ENGINE=InnoDB","CREATE TABLE IF NOT EXISTS dune_clan_wallet_ledger(id VARCHAR(36) PRIMARY KEY,clan_id VARCHAR(36) NOT NULL,player_uuid VARCHAR(36) NOT NULL,action VARCHAR(32) NOT NULL,delta DECIMAL(20,2) NOT NULL,balance_after DECIMAL(20,2) NOT NULL,created_at BIGINT NOT NULL,reference VARCHAR(100) NOT NULL,INDEX dune_clan_wallet_recent(clan_id,created_at)) ENGINE=InnoDB"))try(Statement s=c.createStatement()){s.execute(sql);}}
	/**
	 * The staff wallet's CHECK allows only the key 'network', so that table holds at most one row.
	 * The staff ledger's reference is UNIQUE, so each reference can be recorded there only once.
	 * The kit fee tables are created in the same call.
	 */
	public static void initializeTreasury(Connection c)throws SQLException{for(String sql:List.of("CREATE TABLE IF NOT EXISTS dune_staff_bank_wallet(account_key VARCHAR(16) PRIMARY KEY,balance DECIMAL(20,2) NOT NULL DEFAULT 0,updated_at BIGINT NOT NULL,CHECK(balance>=0),CHECK(account_key='network')) ENGINE=InnoDB","CREATE TABLE IF NOT EXISTS dune_staff_bank_ledger(id VARCHAR(36) PRIMARY KEY,player_uuid VARCHAR(36) NOT NULL,action VARCHAR(32) NOT NULL,delta DECIMAL(20,2) NOT NULL,balance_after DECIMAL(20,2) NOT NULL,created_at BIGINT NOT NULL,reference VARCHAR(100) NOT NULL UNIQUE) ENGINE=InnoDB"))try(Statement s=c.createStatement()){s.execute(sql);}KitFeeStore.initialize(c);}
	public void treasuryFee(Connection c,ClanStore.Context ctx,UUID op)throws SQLException{KitFeeStore.apply(c,ctx,op);}
	/**
	 * UNNECESSARY throws instead of rounding, so 1.5 becomes 1.50 while 1.005 is refused. Zero,
	 * negative values and anything above 1000000.00 are rejected.
	 */
	public static BigDecimal amount(BigDecimal value)throws SQLException{try{value=value.setScale(2,RoundingMode.UNNECESSARY);}catch(ArithmeticException e){throw new SQLException("Use at most two Dunemarks decimal places.");}if(value.signum()<=0||value.compareTo(new BigDecimal("1000000.00"))>0)throw new SQLException("Use a Dunemarks amount between 0.01 and 1000000.");return value;}
	/**
	 * With lock set, the upsert first creates a zero row if the clan has none, and the no-op
	 * update leaves an existing row unchanged. This gives SELECT ... FOR UPDATE a row to lock
	 * until the transaction ends. Without lock, a missing row reads as 0.00 and nothing is
	 * written.
	 */
	public BigDecimal balance(Connection c,String clan,boolean lock)throws SQLException{if(lock){ClanStore.requireTransaction(c);try(PreparedStatement s=c.prepareStatement("INSERT INTO dune_clan_wallets(clan_id,balance,updated_at) VALUES(?,0,?) ON DUPLICATE KEY UPDATE clan_id=clan_id")){s.setString(1,clan);s.setLong(2,System.currentTimeMillis());s.executeUpdate();}}try(PreparedStatement s=c.prepareStatement("SELECT balance FROM dune_clan_wallets WHERE clan_id=?"+(lock?" FOR UPDATE":""))){s.setString(1,clan);try(ResultSet r=s.executeQuery()){BigDecimal b=r.next()?r.getBigDecimal(1):new BigDecimal("0.00");if(b.signum()<0)throw new SQLException("Invalid clan balance.");return b;}}}
	/**
	 * Returns at most the 12 newest rows, with id breaking ties between rows that share a
	 * millisecond.
	 */
	public List<Entry> ledger(Connection c,String clan)throws SQLException{var out=new ArrayList<Entry>();try(PreparedStatement s=c.prepareStatement("SELECT id,action,delta,balance_after,created_at FROM dune_clan_wallet_ledger WHERE clan_id=? ORDER BY created_at DESC,id DESC LIMIT 12")){s.setString(1,clan);try(ResultSet r=s.executeQuery()){while(r.next())out.add(new Entry(r.getString(1),r.getString(2),r.getBigDecimal(3),r.getBigDecimal(4),r.getLong(5)));}}return out;}
	/**
	 * before must be the value just read under lock, and the new balance must stay between 0 and
	 * 1000000000000.00. The UPDATE matches only if the row still holds before, so a changed or
	 * missing row updates nothing and the call fails before any ledger row is written. For
	 * example, before 100.10 with delta -20.05 gives 80.05, which is stored both as the balance
	 * and as balance_after.
	 */
	private void change(Connection c,ClanStore.Context ctx,BigDecimal before,BigDecimal delta,String action,UUID reference)throws SQLException{BigDecimal after=before.add(delta);if(after.signum()<0||after.compareTo(new BigDecimal("1000000000000.00"))>0)throw new SQLException("The clan bank has insufficient Dunemarks or exceeds its limit.");try(PreparedStatement s=c.prepareStatement("UPDATE dune_clan_wallets SET balance=?,updated_at=? WHERE clan_id=? AND balance=?")){s.setBigDecimal(1,after);s.setLong(2,System.currentTimeMillis());s.setString(3,ctx.clan());s.setBigDecimal(4,before);if(s.executeUpdate()!=1)throw new SQLException("The bank changed. Refresh before retrying.");}try(PreparedStatement s=c.prepareStatement("INSERT INTO dune_clan_wallet_ledger(id,clan_id,player_uuid,action,delta,balance_after,created_at,reference) VALUES(?,?,?,?,?,?,?,?)")){s.setString(1,UUID.randomUUID().toString());s.setString(2,ctx.clan());s.setString(3,ctx.uuid());s.setString(4,action);s.setBigDecimal(5,delta);s.setBigDecimal(6,after);s.setLong(7,System.currentTimeMillis());s.setString(8,reference.toString());s.executeUpdate();}}
	/**
	 * A withdrawal credits the player's wallet, creating its row at 0 if needed, then debits the
	 * bank. A deposit debits the wallet only when it holds at least the value, so a missing row or
	 * a short wallet updates nothing and fails. The wallet changes before change runs, so if
	 * change fails, the caller's rollback must undo the wallet write.
	 */
	public void transfer(Connection c,ClanStore.Context ctx,BigDecimal value,boolean withdraw,UUID reference)throws SQLException{ClanStore.requireTransaction(c);value=amount(value);if(withdraw&&!ctx.officer())throw new SQLException("Only clan owners and officers may withdraw bank Dunemarks.");BigDecimal before=balance(c,ctx.clan(),true);if(withdraw){if(before.compareTo(value)<0)throw new SQLException("The clan bank has insufficient Dunemarks.");try(PreparedStatement s=c.prepareStatement("INSERT INTO dune_economy_balances(uuid,balance) VALUES(?,0) ON DUPLICATE KEY UPDATE uuid=uuid")){s.setString(1,ctx.uuid());s.executeUpdate();}try(PreparedStatement s=c.prepareStatement("UPDATE dune_economy_balances SET balance=balance+? WHERE uuid=?")){s.setBigDecimal(1,value);s.setString(2,ctx.uuid());if(s.executeUpdate()!=1)throw new SQLException("Wallet credit failed.");}change(c,ctx,before,value.negate(),"withdraw",reference);}else{try(PreparedStatement s=c.prepareStatement("UPDATE dune_economy_balances SET balance=balance-? WHERE uuid=? AND balance>=?")){s.setBigDecimal(1,value);s.setString(2,ctx.uuid());s.setBigDecimal(3,value);if(s.executeUpdate()!=1)throw new SQLException("Not enough Dunemarks in your wallet.");}change(c,ctx,before,value,"deposit",reference);}}
	/**
	 * The kit price is a long, so amount only checks its range. A bank holding less than the price
	 * fails in change with its insufficient-funds message.
	 */
	public void purchase(Connection c,ClanStore.Context ctx,UUID reference)throws SQLException{ClanStore.requireTransaction(c);if(!ctx.officer())throw new SQLException("Only clan owners and officers may spend bank Dunemarks.");BigDecimal value=amount(BigDecimal.valueOf(ctx.price()));BigDecimal b=balance(c,ctx.clan(),true);change(c,ctx,b,value.negate(),"kit-purchase",reference);}}
