/*
 * Runs in-game Dunemarks bank menus for personal, staff and read-only faction accounts, backed by
 * MySQL. onEnable picks database settings from this plugin's config or DuneCore's, loads the MySQL
 * driver, and initializes storage on a worker thread, which sets the ready flag. Each read opens a
 * fresh connection on the worker, runs inside a transaction that is rolled back, and hands a
 * snapshot back to the server thread to build the menu. Transfers instead run through DuneCore's
 * transaction. The busy set lets each player have only one read or transfer in flight.
 */
package com.welvelio.bank;

import com.example.dunegui.NativeMenus;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public final class DuneBank extends JavaPlugin implements CommandExecutor {
    private JavaPlugin core; private Driver driver; private String url; private Properties auth;
    /**
     * Volatile because the worker thread writes it and command and menu handlers read it.
     */
    private volatile boolean ready;
    private final BankStore store = new BankStore();
    /**
     * A UUID is added before work starts and removed in the completion or failure callback, so a
     * second request in between is dropped silently.
     */
    private final Set<UUID> busy = new HashSet<>();
    /**
     * Two daemon threads carry every JDBC read, so database latency stays off the server thread.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(2, r -> { Thread t = new Thread(r, "DuneBank-reader"); t.setDaemon(true); return t; });

    @Override public void onEnable() {
        saveDefaultConfig(); core = (JavaPlugin) getServer().getPluginManager().getPlugin("DuneCore");
        getCommand("dunebank").setExecutor(this); getCommand("staffbank").setExecutor(this);
        try {
            FileConfiguration settings = getConfig();
            // A blank URL here switches the whole settings source, so username and password also
            // come from DuneCore's config.
            if (settings.getString("database.jdbc-url", "").isBlank()) settings = core.getConfig();
            url = settings.getString("database.jdbc-url", "");
            // Any other scheme throws into the catch below, leaving ready false so open and
            // transfer refuse.
            if (!url.startsWith("jdbc:mysql:")) throw new IllegalStateException();
            auth = new Properties(); auth.setProperty("user", settings.getString("database.username","")); auth.setProperty("password", settings.getString("database.password",""));
            auth.setProperty("connectTimeout","3000"); auth.setProperty("socketTimeout","5000"); auth.setProperty("allowPublicKeyRetrieval","false");
            // Resolving the driver through DuneCore's class loader means the MySQL classes are
            // loaded from that plugin.
            driver = (Driver) Class.forName("com.mysql.cj.jdbc.Driver", true, core.getClass().getClassLoader()).getDeclaredConstructor().newInstance();
            worker.execute(() -> {
                // ready turns true only after initialize succeeds; a failure leaves banking
                // disabled for this run.
                try(Connection c = connect()) { BankStore.initialize(c); ready = true; getLogger().info("Dunemarks banks ready; balances start at zero."); }
                catch(Exception ex) { getLogger().severe("Bank storage unavailable; transfers disabled."); }
            });
        } catch(Exception e) { getLogger().severe("Private MySQL configuration required; bank transfers disabled."); }
    }
    /**
     * Clearing ready first stops new requests, then queued reads get up to five seconds before
     * being interrupted.
     */
    @Override public void onDisable() { ready=false; worker.shutdown(); try{ if(!worker.awaitTermination(5,TimeUnit.SECONDS)) worker.shutdownNow(); }catch(InterruptedException e){worker.shutdownNow(); Thread.currentThread().interrupt();} }
    /**
     * Connects through the driver instance directly, so the driver need not be registered with
     * DriverManager.
     */
    private Connection connect() throws SQLException { return driver.connect(url, auth); }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if(sender instanceof Player p) {
            // This is checked before the staff test, so even /staffbank faction gets only the
            // non-staff permission check.
            if(args.length > 0 && args[0].equalsIgnoreCase("faction")) { if(entryAllowed(p,false)) openFaction(p); else p.sendMessage("Bank menu access denied."); return true; }
            // && binds tighter than ||, so this is true for /staffbank, or when the first argument
            // is "staff".
            boolean staff = command.getName().equals("staffbank") || args.length > 0 && args[0].equalsIgnoreCase("staff");
            if(!entryAllowed(p, staff)) { p.sendMessage("Bank menu access denied."); return true; }
            open(p, staff); return true;
        }
        sender.sendMessage("Open your bank in game.");
        return true;
    }
    /**
     * Hands r to the server thread; once the plugin is disabled, r is dropped.
     */
    private void main(Runnable r) { if(isEnabled()) getServer().getScheduler().runTask(this, r); }
    /**
     * Immutable snapshot taken on the worker and read later on the server thread.
     */
    record View(BigDecimal bank, BigDecimal wallet, List<BankStore.Entry> ledger, BankStore.Access access) {}
    private void open(Player p, boolean staff) {
        if(!ready) { p.sendMessage("Bank storage is starting or unavailable. Try again shortly."); return; }
        UUID player=p.getUniqueId(); if(!busy.add(player)) return;
        worker.execute(() -> {
            try(Connection c=connect()) { c.setAutoCommit(false);
                // Personal banks grant view, deposit and withdraw outright; staff rights come from
                // the store.
                BankStore.Access access=staff ? store.permissions(c,player) : new BankStore.Access(true,true,true);
                if(!access.view()) throw new SQLException("Staff bank access denied.");
                // All reads share one transaction, which is rolled back because nothing is meant
                // to be written.
                View v=new View(store.balance(c,player,staff,false), store.wallet(c,player), store.ledger(c,player,staff), access); c.rollback();
                // Permission is checked again because it may have changed while the read was
                // running.
                main(()->{ busy.remove(player); if(p.isOnline() && entryAllowed(p,staff)) show(p,staff,v); });
            } catch(Exception e) { main(()->{ busy.remove(player); if(p.isOnline()) p.sendMessage("Bank unavailable or access denied. No funds moved."); }); }
        });
    }
    /**
     * Follows the same steps as open, but refuses silently with no message.
     */
    private void openFaction(Player p) { if(!ready || !p.isOnline() || !entryAllowed(p,false) || !busy.add(p.getUniqueId())) return; UUID player=p.getUniqueId();
        worker.execute(() -> { try(Connection c=connect()) { c.setAutoCommit(false); BankStore.FactionView v=store.faction(c,player); c.rollback();
            main(()->{ busy.remove(player); if(p.isOnline() && entryAllowed(p,false)) NativeMenus.show(this,p,"Faction Dunemarks Bank", v.faction()+"\nBalance: "+v.balance().toPlainString()+" Dunemarks\nRead-only treasury view.\n\n"+history(v.ledger()), List.of(new NativeMenus.Choice("Refresh","Read your current faction treasury.",()->openFaction(p)), new NativeMenus.Choice("Personal bank","Return to your personal bank.",()->open(p,false)))); });
        } catch(Exception e) { main(()->{ busy.remove(player); if(p.isOnline()) p.sendMessage("Faction treasury unavailable. Choose a faction first; no funds moved."); }); } });
    }
    /**
     * Offers 10.00, 100.00 and the full amount, each capped at min(available, 1000000.00). For
     * example, available 50 gives cap 50.00: 10.00 is kept, 100.00 is skipped, and 50.00 is kept.
     * Zero gives none. The LinkedHashSet keeps that order and merges duplicates, so available 10
     * yields only 10.00.
     */
    static Set<BigDecimal> amounts(BigDecimal available) { BigDecimal cap=available.min(new BigDecimal("1000000.00")); Set<BigDecimal> v=new LinkedHashSet<>(); for(BigDecimal n:List.of(new BigDecimal("10.00"),new BigDecimal("100.00"),cap)) if(n.signum()>0 && n.compareTo(cap)<=0) v.add(n.setScale(2)); return v; }
    /**
     * One line per entry, in the order the store returned them.
     */
    private String history(List<BankStore.Entry> entries) { return String.join("\n", entries.stream().map(e -> e.action()+" | "+e.delta().toPlainString()+" DM -> "+e.balance().toPlainString()+" DM").toList()); }
    private void show(Player p, boolean staff, View v) {
        // Guards menu callbacks that run after permissions change.
        if(!entryAllowed(p,staff)) return;
        String title=staff?"Imperial Network Staff Bank":"Personal Dunemarks Bank";
        String body="Bank: "+v.bank.toPlainString()+" Dunemarks\nYour wallet: "+v.wallet.toPlainString()+" Dunemarks\nNo interest or automatic grants.";
        List<NativeMenus.Choice> choices=new ArrayList<>();
        // Deposit choices are sized from the wallet, and staff also need the deposit permission.
        if(v.access.deposit() && (!staff || p.hasPermission("dunebank.staff.deposit"))) for(BigDecimal n:amounts(v.wallet)) choices.add(new NativeMenus.Choice("Deposit "+n.toPlainString()+" Dunemarks","Move wallet funds into this bank.",()->confirm(p,staff,false,n)));
        // Withdraw choices are sized from the bank balance, and staff also need the manage
        // permission.
        if(v.access.withdraw() && (!staff || p.hasPermission("dunebank.staff.manage"))) for(BigDecimal n:amounts(v.bank)) choices.add(new NativeMenus.Choice("Withdraw "+n.toPlainString()+" Dunemarks","Move bank funds into your wallet.",()->confirm(p,staff,true,n)));
        // The ledger shows the snapshot already held in v; Back re-reads everything through open.
        choices.add(new NativeMenus.Choice("Ledger", "Recent confirmed transfers.", ()->NativeMenus.show(this,p,title+" - Ledger", history(v.ledger), List.of(new NativeMenus.Choice("Back","Return to the bank.",()->open(p,staff))))));
        if(!staff) choices.add(new NativeMenus.Choice("Faction treasury", "Read-only view of your current faction bank.", () -> openFaction(p)));
        choices.add(new NativeMenus.Choice("Refresh","Read current balances.",()->open(p,staff)));
        NativeMenus.show(this,p,title,body,choices);
    }

    static boolean entryAllowed(Player p, boolean staff) { return p.hasPermission("dunebank.use") && (!staff || p.hasPermission("dunebank.staff.view")); }
    /**
     * Withdrawing needs dunebank.staff.manage and depositing needs dunebank.staff.deposit; both
     * apply to staff accounts only.
     */
    static boolean transferAllowed(Player p, boolean staff, boolean withdraw) { return entryAllowed(p,staff) && (!staff || p.hasPermission(withdraw ? "dunebank.staff.manage" : "dunebank.staff.deposit")); }
    /**
     * The ref is drawn once per confirmation menu, so every press of this menu's Confirm passes
     * the same ref to the store.
     */
    private void confirm(Player p, boolean staff, boolean withdraw, BigDecimal n) { UUID ref=UUID.randomUUID(); NativeMenus.show(this,p,"Confirm Dunemarks Transfer",(withdraw?"Withdraw ":"Deposit ")+n.toPlainString()+" Dunemarks\n"+(staff?"Central network staff account":"Your personal bank"), List.of(new NativeMenus.Choice("Confirm","Fresh funds and staff authority checked again.",()->transfer(p,staff,withdraw,n,ref)), new NativeMenus.Choice("Cancel","No funds move.",()->open(p,staff)))); }
    /**
     * Lets checked exceptions escape the Consumer, which cannot declare them, so the transfer is
     * aborted.
     */
    private static final class Failure extends RuntimeException { Failure(Exception e){super(e);} }
    /**
     * Runs on the calling thread, not the worker. Permission is checked before and again inside
     * the core transaction. busy is always cleared in finally, and an online player then gets a
     * fresh read of the bank.
     */
    private void transfer(Player p, boolean staff, boolean withdraw, BigDecimal n, UUID ref) {
        if(!ready || !p.isOnline() || !transferAllowed(p, staff, withdraw) || !busy.add(p.getUniqueId())) return;
        // The transfer runs inside the core plugin's transaction, reached by reflection.
        try { core.getClass().getMethod("transactNetworkInventory", Player.class, Consumer.class).invoke(core,p,(Consumer<Connection>)c->{ try{if(!transferAllowed(p,staff,withdraw))throw new SQLException("Native bank access revoked."); store.transfer(c,p.getUniqueId(),staff,withdraw,n,ref);}catch(Exception ex){throw new Failure(ex);} }); p.sendMessage("Dunemarks transfer confirmed."); }
        catch(Exception e) { p.sendMessage("Transfer could not be confirmed. Refresh before retrying; no duplicate transfer will be applied."); }
        finally { busy.remove(p.getUniqueId()); } if(p.isOnline()) open(p,staff);
    }
}
