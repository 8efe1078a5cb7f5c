/*
 * Runs a clan menu plugin whose bank and kit data live in a shared MySQL database reached through
 * a driver loaded from DuneCore's class loader. Enabling reads the JDBC settings, then creates the
 * tables on a two-thread worker pool and sets the ready flag only when that succeeds. The command
 * loads a snapshot of the clan, balances and ledger on the worker and shows the menu back on the
 * main thread. Menu choices open confirmation screens whose Confirm runs action(), which wraps the
 * work in DuneCore's transactNetworkInventory via reflection, filters error text through safe()
 * and reopens the bank page. The busy set stops a player from having two requests in flight at
 * once.
 */
package com.welvelio.clans;

import com.example.dunegui.NativeMenus;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;

import org.bukkit.ChatColor;
import org.bukkit.Color;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.LeatherArmorMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class DuneClans extends JavaPlugin implements CommandExecutor {
    /**
     * Set from the server's plugin lookup in onEnable; its config, class loader and reflected
     * methods are all used later, so if DuneCore is absent it is null and onEnable falls into its
     * outer catch.
     */
    private JavaPlugin core;
    private Driver driver;
    private String url;
    private Properties auth;
    private final ClanStore store = new ClanStore();
    private final ClanMoneyStore money = new ClanMoneyStore();
    /**
     * Written on a worker thread and read on the main thread, hence volatile; it stays false if
     * any setup step fails, which keeps every menu and transaction refused.
     */
    private volatile boolean ready;
    /**
     * Two daemon threads, so they never keep the JVM alive on their own; onDisable shuts the pool
     * down explicitly.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "DuneClans-storage");
        t.setDaemon(true);
        return t;
    });
    /**
     * Holds the UUIDs of players with a load or transaction in progress; open() adds and its
     * main-thread callback removes, while action() adds and removes in its finally block.
     */
    private final Set<UUID> busy = new HashSet<>();
    /**
     * Both keys identify spice items in spiceGrade, and qualityKey is also written onto spice and
     * kit items.
     */
    private final NamespacedKey itemKey = new NamespacedKey("welvelio", "item");
    private final NamespacedKey qualityKey = new NamespacedKey("welvelio", "quality");

    public void onEnable() {
        saveDefaultConfig();
        core = (JavaPlugin) getServer().getPluginManager().getPlugin("DuneCore");
        getCommand("duneclan").setExecutor(this);
        try {
            FileConfiguration shared = getConfig();
            url = shared.getString("database.jdbc-url", "");
            // When this plugin's own URL is blank, the whole configuration source switches to
            // DuneCore's, so the URL, username and password below always come from the same file.
            if (url.isBlank())
                shared = core.getConfig();
            url = shared.getString("database.jdbc-url", "");
            // Only MySQL URLs are accepted; any other value throws into the catch below, leaving
            // ready false.
            if (!url.startsWith("jdbc:mysql:"))
                throw new IllegalStateException("MySQL required");
            auth = new Properties();
            auth.setProperty("user", shared.getString("database.username", ""));
            auth.setProperty("password", shared.getString("database.password", ""));
            // Connector/J reads both timeouts in milliseconds, giving three seconds to connect and
            // five per socket read.
            auth.setProperty("connectTimeout", "3000");
            auth.setProperty("socketTimeout", "5000");
            auth.setProperty("allowPublicKeyRetrieval", "false");
            auth.setProperty("sslMode", "PREFERRED");
            // The driver instance is created directly from DuneCore's class loader, and connect()
            // calls it directly rather than going through DriverManager.
            driver = (Driver) Class.forName("com.mysql.cj.jdbc.Driver", true, core.getClass().getClassLoader()).getDeclaredConstructor().newInstance();
            // All three initializers must finish before ready becomes true; any exception leaves
            // the plugin refusing requests until the next enable.
            worker.execute(() -> {
                try (Connection c = connect()) {
                    ClanStore.initialize(c);
                    ClanMoneyStore.initialize(c);
                    ClanMoneyStore.initializeTreasury(c);
                    ready = true;
                    getLogger().info("Dunemarks clan bank and kit store ready; website membership remains authoritative.");
                } catch (Exception e) {
                    getLogger().severe("Clan storage is unavailable; item and bank actions remain disabled.");
                }
            });
        } catch (Exception e) {
            getLogger().severe("Private shared MySQL configuration required. Clan transactions disabled.");
        }
    }

    public void onDisable() {
        // Waits up to five seconds for queued storage work, then interrupts it; when the wait
        // itself is interrupted, the flag is restored for the caller.
        worker.shutdown();
        try {
            if (!worker.awaitTermination(5, TimeUnit.SECONDS))
                worker.shutdownNow();
        } catch (InterruptedException e) {
            worker.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    // Opens a new connection with the driver loaded from DuneCore's class loader.
    private Connection connect() throws SQLException {
        return driver.connect(url, auth);
    }

    /**
     * Hands work back to the server's main thread; it is skipped once the plugin is disabled,
     * because the scheduler refuses tasks from a disabled plugin.
     */
    private void main(Runnable work) {
        if (isEnabled())
            getServer().getScheduler().runTask(this, work);
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (sender instanceof Player p) {
            if (!p.hasPermission("dune.clans.view")) {
                p.sendMessage("Clan menu access denied.");
                return true;
            }
            // The page name is lowercased, so "/duneclan BANK" opens "bank"; with no argument the
            // home page opens, and unknown names reach show's default case.
            open(p, args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "home");
            return true;
        }
        sender.sendMessage("Use this command in game.");
        return true;
    }

    /**
     * A snapshot taken once per open(); later menu choices and confirmations reuse it, while each
     * transaction re-reads the context inside the database call.
     */
    record View(ClanStore.Context ctx, BigDecimal bank, BigDecimal wallet,
            List<ClanMoneyStore.Entry> ledger) {
    }

    private void open(Player p, String page) {
        if (!ready) {
            p.sendMessage("The clan bank is still starting. Try again shortly.");
            return;
        }
        // A second open while a load is still running is dropped without a message.
        if (!busy.add(p.getUniqueId()))
            return;
        // Loads the clan data off the main thread, then shows the menu back on it.
        worker.execute(() -> {
            try (Connection c = connect()) {
                ClanStore.Context ctx = store.context(c, p.getUniqueId());
                View v = new View(ctx, money.balance(c, ctx.clan(), false), store.wallet(c, p.getUniqueId()),
                        money.ledger(c, ctx.clan()));
                // The busy entry is cleared on the main thread before showing, and it is cleared
                // even when the player has logged off.
                main(() -> {
                    busy.remove(p.getUniqueId());
                    if (p.isOnline())
                        show(p, page, v);
                });
            } catch (Exception e) {
                main(() -> {
                    busy.remove(p.getUniqueId());
                    if (p.isOnline())
                        p.sendMessage(ChatColor.GOLD + safe(e));
                });
            }
        });
    }

    /**
     * Walks down through reflection wrappers and TransactionFailure to the first cause that is
     * neither; for example an InvocationTargetException wrapping a TransactionFailure wrapping
     * SQLException("Not enough funds") yields that SQLException. Only messages starting with one
     * of the listed player-facing prefixes are shown; every other message, and a null one, becomes
     * the generic retry text.
     */
    private static String safe(Throwable error) {
        while (error instanceof InvocationTargetException
                || error instanceof TransactionFailure)
            if (error.getCause() != null)
                error = error.getCause();
            else
                break;
        String m = error.getMessage();
        if (m != null && (m.startsWith("Your clan") || m.startsWith("Link your") || m.startsWith("The kit")
                || m.startsWith("Not enough") || m.startsWith("The bank") || m.startsWith("The clan bank")
                || m.startsWith("Only clan") || m.startsWith("Free four") || m.startsWith("Use a Dunemarks")
                || m.startsWith("This confirmation")))
            return m;
        return "Clan action could not be confirmed. Reopen the menu before trying again.";
    }

    private NativeMenus.Choice choice(String title, String description, Runnable action) {
        return new NativeMenus.Choice(title, description, action);
    }

    private void show(Player p, String page, View v) {
        if (!p.isOnline())
            return;
        List<NativeMenus.Choice> menu = new ArrayList<>();
        String body = "[" + v.ctx.tag() + "] " + v.ctx.name()
                + "\nClan bank: " + v.bank.toPlainString() + " Dunemarks"
                + "\nYour wallet: " + v.wallet.toPlainString() + " Dunemarks";
        switch (page) {
            case "bank" -> {
                // Deposit choices appear only for a positive wallet; otherwise a single entry just
                // reloads the bank page.
                if (v.wallet.signum() > 0)
                    for (BigDecimal n : amounts(v.wallet))
                        menu.add(choice("Deposit " + n.toPlainString() + " Dunemarks",
                                "Transfer from your wallet into the clan bank.",
                                // The id is fixed when the confirmation opens, so repeated Confirm clicks
                                // carry the same operation id and move the funds once.
                                () -> { UUID id = UUID.randomUUID();
                                    confirm(p, "Deposit Dunemarks", n.toPlainString() + " Dunemarks to the clan bank",
                                        () -> bankTransfer(p, v.ctx, n, false, id)); }));
                else
                    menu.add(choice("No Dunemarks to deposit", "Your wallet has no available Dunemarks.",
                            () -> open(p, "bank")));
                // Withdraw choices are listed only for officers and only when the bank holds a
                // positive balance in the snapshot.
                if (v.ctx.officer() && v.bank.signum() > 0)
                    for (BigDecimal n : amounts(v.bank))
                        menu.add(choice("Withdraw " + n.toPlainString() + " Dunemarks",
                                "Transfer from the clan bank into your wallet.",
                                () -> { UUID id = UUID.randomUUID();
                                    confirm(p, "Withdraw Dunemarks", n.toPlainString() + " Dunemarks to your wallet",
                                        () -> bankTransfer(p, v.ctx, n, true, id)); }));
                // History reuses the same snapshot rather than reloading.
                menu.add(choice("Bank history", "Latest deposits, withdrawals and kit charges.",
                        () -> show(p, "history", v)));
            }
            // Positive deltas get an explicit plus sign, while negative ones already carry a minus
            // from toPlainString; a delta of 25 with balance 125 shows as "+25 Dunemarks → 125"
            // (the scale follows the stored values).
            case "history" -> body += "\n\n" + String.join("\n", v.ledger.stream()
                    .map(e -> e.action() + " · " + (e.delta().signum() > 0 ? "+" : "") + e.delta().toPlainString()
                            + " Dunemarks → " + e.balance().toPlainString())
                    .toList());
            // Both page names render the same kit page.
            case "shop", "kits" -> {
                if (v.ctx.blueprint() == null)
                    body += "\n\nYour clan has no stillsuit design yet.";
                else {
                    body += "\n\n" + v.ctx.kitName() + "\nQuality: Uncommon\n"
                            + "Four-piece set · " + v.ctx.price() + " Dunemarks\n"
                            + "Color: " + v.ctx.color() + "\n"
                            + String.join("\n", lore(v.ctx.lore()));
                    // Officers get a second purchase option paid from the clan bank; both options
                    // lead to purchasePreview with the same snapshot.
                    menu.add(choice("Buy kit — Dunemarks wallet", "Pay " + v.ctx.price() + " Dunemarks from your wallet.",
                            () -> purchasePreview(p, v, false)));
                    if (v.ctx.officer())
                        menu.add(choice("Buy kit — clan bank", "Pay " + v.ctx.price() + " Dunemarks from the clan bank.",
                                () -> purchasePreview(p, v, true)));
                }
                menu.add(choice("Kit designer on the clan site",
                        v.ctx.officer() ? "Owners and officers can edit colors and lore."
                                : "Ask an owner or officer to update the design.",
                        () -> website(p)));
            }
            default -> {
                menu.add(choice("SHOP", "Browse your clan's stillsuit shop.", () -> open(p, "shop")));
                menu.add(choice("KITS", "Preview the clan's colors, lore and Uncommon quality.",
                        () -> open(p, "kits")));
                menu.add(choice("BANK", "Deposit Dunemarks, review the ledger and authorized withdrawals.",
                        () -> open(p, "bank")));
                menu.add(choice("Clan Center", "Manage membership and designs on the website.", () -> website(p)));
            }
        }
        // Every page except exactly "home" gets a Back entry, including unknown names that
        // rendered the home menu.
        if (!page.equals("home"))
            menu.add(choice("Back", "Clan Shop", () -> open(p, "home")));
        NativeMenus.show(this, p, "Imperial Clan Shop", body, menu);
    }

    private void website(Player p) {
        p.sendMessage(Component.text("Open the Clan Center →")
                .clickEvent(ClickEvent.openUrl("https://clan-center.example/")));
    }

    /**
     * Cancel reopens the home page, which loads fresh data again, and nothing else is run.
     */
    private void confirm(Player p, String title, String details, Runnable yes) {
        NativeMenus.show(this, p, title, details, List.of(choice("Confirm", details, yes),
                choice("Cancel", "Nothing is moved or charged.", () -> open(p, "home"))));
    }

    private void purchasePreview(Player p, View v, boolean bank) {
        // The receipt is made once per preview, so every Confirm click on this screen passes the
        // same id to store.operation and the later payment and order calls.
        UUID receipt = UUID.randomUUID();
        confirm(p, "Purchase Uncommon Clan Kit", v.ctx.kitName() + "\nFour armor pieces\nPrice: " + v.ctx.price()
                + " Dunemarks\nPayment: " + (bank ? "clan bank" : "your Dunemarks wallet"),
                () -> purchase(p, v.ctx, receipt, bank));
    }

    /**
     * Offers 10.00, 100.00 and the available amount capped at 1,000,000.00, keeping only positive
     * values no larger than that cap. With 50.5 available, the cap is 50.5, so 100.00 is dropped
     * and the result is {10.00, 50.50}. With exactly 100 available, the cap equals 100.00 after
     * setScale(2), and the LinkedHashSet keeps one copy in first-seen order.
     */
    private static Set<BigDecimal> amounts(BigDecimal available) {
        BigDecimal cap = available.min(new BigDecimal("1000000.00"));
        Set<BigDecimal> result = new LinkedHashSet<>();
        for (BigDecimal n : List.of(new BigDecimal("10.00"), new BigDecimal("100.00"), cap))
            if (n.signum() > 0 && n.compareTo(cap) <= 0)
                result.add(n.setScale(2));
        return result;
    }

    /**
     * Sums all grade amounts, throwing ArithmeticException instead of wrapping on overflow.
     */
    private static long total(Map<ClanStore.Grade, Long> amounts) {
        long n = 0;
        for (long v : amounts.values())
            n = Math.addExact(n, v);
        return n;
    }

    /**
     * Joins only the positive entries as "label: count", separated by " · ", in the map's own
     * iteration order.
     */
    private static String grades(Map<ClanStore.Grade, Long> amounts) {
        return String.join(" · ", amounts.entrySet().stream()
                .filter(e -> e.getValue() > 0).map(e -> e.getKey().label() + ": " + e.getValue()).toList());
    }

    /**
     * Null lore yields no lines. Otherwise the JSON must be an array of at most four strings, each
     * at most 80 characters with no section sign and no control characters below 32; any violation
     * throws IllegalArgumentException. Non-array JSON throws from Gson's getAsJsonArray.
     */
    static List<String> lore(String json) {
        if (json == null)
            return List.of();
        JsonArray a = JsonParser.parseString(json).getAsJsonArray();
        if (a.size() > 4)
            throw new IllegalArgumentException("Too many lore lines");
        List<String> r = new ArrayList<>();
        for (JsonElement e : a) {
            String s = e.getAsString();
            if (s.length() > 80 || s.indexOf('§') >= 0 || s.chars().anyMatch(ch -> ch < 32))
                throw new IllegalArgumentException("Invalid lore");
            r.add(s);
        }
        return r;
    }

    /**
     * Accepts only orange dye whose metadata marks it as "spice"; a missing quality means common.
     * A quality such as "Uncommon" is lowercased with spaces turned into underscores and then
     * matched to a Grade constant, and an unknown value returns null.
     */
    private ClanStore.Grade spiceGrade(ItemStack item) {
        if (item == null || item.getType() != Material.ORANGE_DYE || !item.hasItemMeta())
            return null;
        PersistentDataContainer data = item.getItemMeta().getPersistentDataContainer();
        if (!"spice".equals(data.get(itemKey, PersistentDataType.STRING)))
            return null;
        String q = data.get(qualityKey, PersistentDataType.STRING);
        try {
            return q == null ? ClanStore.Grade.common
                    : ClanStore.Grade.valueOf(q.toLowerCase(Locale.ROOT).replace(' ', '_'));
        } catch (IllegalArgumentException rejected) {
            return null;
        }
    }

    /**
     * Adds up stack sizes per grade across storage slots, with exact addition to catch overflow.
     */
    private EnumMap<ClanStore.Grade, Long> inventorySpice(Player p) {
        EnumMap<ClanStore.Grade, Long> r = new EnumMap<>(ClanStore.Grade.class);
        for (ItemStack item : p.getInventory().getStorageContents()) {
            ClanStore.Grade g = spiceGrade(item);
            if (g != null)
                r.merge(g, (long) item.getAmount(), Math::addExact);
        }
        return r;
    }

    /**
     * Checks the whole plan against current inventory before touching anything, so a plan entry
     * below one or above what is held fails with no items removed.
     */
    private void remove(Player p, Map<ClanStore.Grade, Long> plan) throws SQLException {
        EnumMap<ClanStore.Grade, Long> available = inventorySpice(p);
        for (var e : plan.entrySet())
            if (e.getValue() < 1 || available.getOrDefault(e.getKey(), 0L) < e.getValue())
                throw new SQLException("Your spice changed. Review the amount again.");
        EnumMap<ClanStore.Grade, Long> left = new EnumMap<>(ClanStore.Grade.class);
        left.putAll(plan);
        // Takes spice from slots 0 to 35 in order; for a plan of 20 uncommon with 16 in slot 3 and
        // 10 in slot 7, slot 3 empties and slot 7 keeps 6.
        for (int slot = 0; slot < 36; slot++) {
            ItemStack item = p.getInventory().getItem(slot);
            ClanStore.Grade g = spiceGrade(item);
            if (g == null)
                continue;
            long n = Math.min(item.getAmount(), left.getOrDefault(g, 0L));
            if (n == 0)
                continue;
            ItemStack next = item.clone();
            next.setAmount(item.getAmount() - (int) n);
            // A stack reduced to zero is set to null so the slot is cleared instead of holding an
            // empty stack.
            p.getInventory().setItem(slot, next.getAmount() == 0 ? null : next);
            left.put(g, left.get(g) - n);
        }
    }

    /**
     * Writes the same item and quality tags that spiceGrade reads, storing g.name(), which maps
     * back to the same constant. Grades other than common and uncommon share the dense model.
     */
    private ItemStack spice(ClanStore.Grade g, int amount) {
        ItemStack item = new ItemStack(Material.ORANGE_DYE, amount);
        ItemMeta m = item.getItemMeta();
        m.setDisplayName(ChatColor.GOLD + "Clan Treasury Spice");
        m.setLore(List.of(ChatColor.GRAY + "Quality: " + g.label(), ChatColor.GRAY + "Withdrawn from the clan treasury."));
        m.getPersistentDataContainer().set(itemKey, PersistentDataType.STRING, "spice");
        m.getPersistentDataContainer().set(qualityKey, PersistentDataType.STRING, g.name());
        String model = g == ClanStore.Grade.common ? "spice_common"
                : (g == ClanStore.Grade.uncommon ? "spice_smuggled" : "spice_dense");
        m.setItemModel(new NamespacedKey("welvelio", model));
        m.setCustomModelData(g == ClanStore.Grade.common ? 13110
                : (g == ClanStore.Grade.uncommon ? 13111 : 13112));
        item.setItemMeta(m);
        return item;
    }

    private void add(Player p, List<ItemStack> items) throws SQLException {
        // addItem returns the stacks that did not fit; any leftover throws, and the "Free four"
        // prefix lets safe() show this message to the player.
        if (!p.getInventory().addItem(items.toArray(ItemStack[]::new)).isEmpty())
            throw new SQLException("Free four inventory slots before claiming the kit or withdrawing spice.");
    }

    /**
     * Carries checked exceptions out of the Consumer passed to DuneCore, which cannot throw them;
     * safe() unwraps it again.
     */
    private static final class TransactionFailure extends RuntimeException {
        TransactionFailure(Exception e) {
            super(e);
        }
    }
    @FunctionalInterface
    interface Work {
        void run(Connection connection) throws Exception;
    }

    // Runs the work inside DuneCore's transactNetworkInventory, looked up by reflection.
    private void transact(Player p, Work work) throws Exception {
        // The public method must match exactly (Player, Consumer); an exception thrown inside the
        // consumer reaches this caller wrapped in InvocationTargetException.
        Method api = core.getClass().getMethod("transactNetworkInventory", Player.class, Consumer.class);
        api.invoke(core, p, (Consumer<Connection>) c -> {
            try {
                work.run(c);
            } catch (Exception e) {
                throw new TransactionFailure(e);
            }
        });
    }

    /**
     * Returns silently when the player is offline, storage is not ready or another request is in
     * flight. Success is announced only when transact returns normally, and either way the bank
     * page is reopened, which loads fresh balances.
     */
    private void action(Player p, Work work, String success) {
        if (!p.isOnline() || !ready || !busy.add(p.getUniqueId()))
            return;
        try {
            transact(p, work);
            p.sendMessage(ChatColor.GREEN + success);
        } catch (Exception e) {
            p.sendMessage(ChatColor.GOLD + safe(e));
        } finally {
            busy.remove(p.getUniqueId());
        }
        if (p.isOnline())
            open(p, "bank");
    }

    private void deposit(Player p, ClanStore.Context expected, Map<ClanStore.Grade, Long> plan,
            UUID id) {
        // Re-reads the player's clan inside the transaction and checks it against the snapshot's
        // clan before recording the operation id, removing items and recording the change.
        action(p, c -> {
            ClanStore.Context ctx = store.context(c, p.getUniqueId());
            ctx.sameClan(expected.clan());
            store.operation(c, id, ctx, "deposit");
            remove(p, plan);
            store.change(c, ctx, plan, "deposit", id.toString());
        }, "Spice deposited. Its quality is preserved.");
    }

    private void withdraw(Player p, ClanStore.Context expected, ClanStore.Grade grade, long amount,
            UUID id) {
        action(p, c -> {
            ClanStore.Context ctx = store.context(c, p.getUniqueId());
            ctx.sameClan(expected.clan());
            // Officer status and the range of 1 to 64 items are checked against the fresh context,
            // not the snapshot.
            if (!ctx.officer())
                throw new SQLException("Only clan owners and officers may withdraw treasury spice.");
            if (amount < 1 || amount > 64)
                throw new SQLException("Invalid withdrawal quantity");
            store.operation(c, id, ctx, "withdraw");
            // The treasury is charged before the items are given; if the inventory cannot take
            // them, add() throws from inside the same work.
            store.change(c, ctx, Map.of(grade, -amount), "withdraw", id.toString());
            add(p, List.of(spice(grade, (int) amount)));
        }, "Spice withdrawn from the clan bank.");
    }

    private List<ItemStack> kit(Player p, ClanStore.Context ctx) throws Exception {
        // The name must be non-null, at most 60 characters with no section sign, and the color
        // must be "#" followed by six hex digits, or the kit is refused before any reflection
        // call.
        if (ctx.kitName() == null || ctx.kitName().length() > 60 || ctx.kitName().indexOf('§') >= 0
                || ctx.color() == null || !ctx.color().matches("#[a-fA-F0-9]{6}"))
            throw new SQLException("The kit design is invalid.");
        String faction = (String) core.getClass().getMethod("factionOf", Player.class).invoke(core, p);
        @SuppressWarnings("unchecked")
        List<ItemStack> base = (List<ItemStack>) core.getClass().getMethod("createFactionKit", String.class).invoke(core, faction);
        List<ItemStack> result = new ArrayList<>();
        for (ItemStack source : base) {
            if (!(source.getItemMeta() instanceof LeatherArmorMeta))
                continue;
            ItemStack item = source.clone();
            LeatherArmorMeta m = (LeatherArmorMeta) item.getItemMeta();
            // Parses the six hex digits after "#" as RGB, so "#0A0B0C" becomes 0x0A0B0C.
            m.setColor(Color.fromRGB(Integer.parseInt(ctx.color().substring(1), 16)));
            // The piece name comes from the material, so LEATHER_CHESTPLATE becomes "chestplate".
            m.setDisplayName(ChatColor.GREEN + "[" + ctx.tag() + "] " + ctx.kitName() + " "
                    + item.getType().name().replace("LEATHER_", "").toLowerCase(Locale.ROOT));
            List<String> lines = new ArrayList<>();
            lines.add(ChatColor.GREEN + "Quality: Uncommon");
            lines.add(ChatColor.GRAY + "Tailored for " + ctx.name() + ".");
            for (String line : lore(ctx.lore()))
                lines.add(ChatColor.GRAY + line);
            m.setLore(lines);
            m.getPersistentDataContainer().set(qualityKey, PersistentDataType.STRING, "uncommon");
            m.getPersistentDataContainer().set(new NamespacedKey("welvelio", "clan-kit"),
                    PersistentDataType.STRING, ctx.blueprint());
            m.getPersistentDataContainer().set(new NamespacedKey("welvelio", "clan-id"),
                    PersistentDataType.STRING, ctx.clan());
            item.setItemMeta(m);
            result.add(item);
        }
        // Exactly four leather pieces must survive the filter, or the purchase fails before any
        // payment call.
        if (result.size() != 4)
            throw new SQLException("The kit factory did not provide four armor pieces.");
        return result;
    }

    private void bankTransfer(Player p, ClanStore.Context expected, BigDecimal amount, boolean withdraw,
            UUID id) {
        action(p, c -> {
            ClanStore.Context ctx = store.context(c, p.getUniqueId());
            ctx.sameClan(expected.clan());
            // The operation kind recorded depends on direction, and the id is the one fixed when
            // the confirmation opened.
            store.operation(c, id, ctx, withdraw ? "withdraw-dunemarks" : "deposit-dunemarks");
            money.transfer(c, ctx, amount, withdraw, id);
        }, "Dunemarks bank transfer confirmed.");
    }

    private void purchase(Player p, ClanStore.Context expected, UUID id, boolean bank) {
        action(p, c -> {
            ClanStore.Context ctx = store.context(c, p.getUniqueId());
            // Checks the freshly read context against the snapshot shown in the preview before
            // anything is recorded.
            ctx.kitMatches(expected);
            store.operation(c, id, ctx, "kit-purchase");
            // The kit is built before any payment is recorded.
            List<ItemStack> items = kit(p, ctx);
            // Bank payment goes through the money store and wallet payment through the clan store;
            // the treasury fee call follows either one.
            if (bank)
                money.purchase(c, ctx, id);
            else
                store.payDunemarks(c, ctx);
            money.treasuryFee(c, ctx, id);
            // Items are added after the payment calls, so a full inventory throws from within the
            // transaction work, and the order row is written only after delivery.
            add(p, items);
            store.orderDunemarks(c, id, ctx, bank ? "clan-bank" : "wallet");
        }, "Uncommon clan stillsuit kit delivered. Dunemarks payment confirmed.");
    }
}
