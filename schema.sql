-- Tables and procedures that the plug-ins read and that no plug-in creates itself. Tables that a
-- plug-in creates in its own initialize method (banks, clan stores, bans) are left to it.

-- Player wallets in Dunemarks, and each player's chosen faction (DuneCore's shared profile).
CREATE TABLE IF NOT EXISTS dune_economy_balances(uuid VARCHAR(36) PRIMARY KEY,balance DECIMAL(20,2) NOT NULL DEFAULT 0) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS dune_players(uuid VARCHAR(36) PRIMARY KEY,faction VARCHAR(32)) ENGINE=InnoDB;

-- Paid kit sales from the Kits Exchange site; times are epoch milliseconds, money is cents.
CREATE TABLE IF NOT EXISTS dune_kit_sales(id VARCHAR(36) PRIMARY KEY,buyer_uuid VARCHAR(36) NOT NULL,seller_uuid VARCHAR(36) NOT NULL,
  rarity VARCHAR(16) NOT NULL,quantity INT NOT NULL DEFAULT 1,gross_cents BIGINT NOT NULL,snapshot_json TEXT NOT NULL,
  completed_at BIGINT NOT NULL,redeem_requested_at BIGINT,delivered_at BIGINT,INDEX dune_kit_sales_buyer(buyer_uuid)) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS dune_kit_arc_claims(player_uuid VARCHAR(36) NOT NULL,stage_index INT NOT NULL,reward_cents BIGINT NOT NULL,
  claimed_at BIGINT NOT NULL,PRIMARY KEY(player_uuid,stage_index)) ENGINE=InnoDB;

-- Clans as the Clan Center site keeps them: a clan, its linked members and its kit design.
CREATE TABLE IF NOT EXISTS dune_clans(id VARCHAR(36) PRIMARY KEY,name VARCHAR(64) NOT NULL,tag VARCHAR(8) NOT NULL,version BIGINT NOT NULL DEFAULT 1) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS dune_clan_members(minecraft_uuid VARCHAR(36) PRIMARY KEY,clan_id VARCHAR(36) NOT NULL,
  clan_role VARCHAR(16) NOT NULL) ENGINE=InnoDB;
CREATE TABLE IF NOT EXISTS dune_clan_blueprints(id VARCHAR(36) PRIMARY KEY,clan_id VARCHAR(36) NOT NULL UNIQUE,version BIGINT NOT NULL DEFAULT 1,
  kit_name VARCHAR(60) NOT NULL,kit_color VARCHAR(7) NOT NULL,kit_lore_json TEXT,price_dunemarks BIGINT NOT NULL) ENGINE=InnoDB;

-- Staff bank rights, one row per staff member; flags are 0 or 1.
CREATE TABLE IF NOT EXISTS dune_staff_bank_access(player_uuid VARCHAR(36) PRIMARY KEY,can_view TINYINT NOT NULL DEFAULT 0,
  can_deposit TINYINT NOT NULL DEFAULT 0,can_withdraw TINYINT NOT NULL DEFAULT 0) ENGINE=InnoDB;

DELIMITER //
-- One row for a linked clan member (no row otherwise), locked until the caller's transaction ends.
CREATE OR REPLACE PROCEDURE dune_clan_context_lock(IN player VARCHAR(36))
BEGIN
  SELECT m.minecraft_uuid,m.clan_id,m.clan_role,c.name AS clan_name,c.tag AS clan_tag,c.version AS clan_version,
         b.id AS blueprint_id,b.version AS blueprint_version,b.kit_name,b.kit_color,b.kit_lore_json,b.price_dunemarks
  FROM dune_clan_members m JOIN dune_clans c ON c.id=m.clan_id LEFT JOIN dune_clan_blueprints b ON b.clan_id=m.clan_id
  WHERE m.minecraft_uuid=player FOR UPDATE;
END //
-- One row for a staff member with stored rights (no row otherwise), locked until the caller's transaction ends.
CREATE OR REPLACE PROCEDURE dune_staff_bank_access_lock(IN player VARCHAR(36))
BEGIN
  SELECT player_uuid,can_view,can_deposit,can_withdraw FROM dune_staff_bank_access WHERE player_uuid=player FOR UPDATE;
END //
DELIMITER ;
