/*
 * Lets a player with view permission open a menu of their unclaimed paid kit orders and their
 * sales-chapter progress, and hands a paid order to that player as four decorated leather armour
 * pieces. Database reads and reward claims run on a two-thread worker pool over a fresh JDBC
 * connection per task, and results go back to the server thread through main before any menu or
 * inventory change. The busy set, touched on the server thread, limits each player to one
 * operation in flight. The ready flag is set only after the schema probe succeeds, and every entry
 * point checks it. A repeating timer delivers the oldest queued order once four storage slots are
 * free.
 */
package com.welvelio.atelier;

import com.example.dunegui.NativeMenus;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Delivers paid four-piece faction kits recorded in the shared MySQL store and shows
 * sales-chapter rewards, using DuneCore for faction kits and inventory transactions.
 */
public final class DuneAtelier extends JavaPlugin implements CommandExecutor {

    /**
     * The core plugin instance. Its methods are called by reflection (transactNetworkInventory,
     * factionOf, createFactionKit), so a missing or renamed method shows up as a refused delivery
     * or a failed enable rather than a compile error.
     */
    private JavaPlugin core;
    private Driver driver;
    /**
     * Connection properties built once in onEnable and reused by every connect call.
     */
    private Properties auth;
    private String url;
    /**
     * Volatile because a worker thread writes it after the schema probe and the server thread
     * reads it in allowed. It stays false if configuration or the probe fails, which keeps all
     * commands and deliveries closed.
     */
    private volatile boolean ready;
    private final DeliveryStore store = new DeliveryStore();
    /**
     * Player IDs with an operation in flight; add returning false rejects a second click. Every
     * path that adds an ID must remove it on every outcome, including failure callbacks.
     */
    private final Set<UUID> busy = new HashSet<>();
    /**
     * The threads are daemon threads so pending reads don't hold up shutdown; shutdownNow in
     * onDisable interrupts them.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "DuneAtelier-reader");
        t.setDaemon(true);
        return t;
    });

    @Override
    public void onEnable() {
        // Looked up by name; the cast and the later reflective calls assume the core plugin is a
        // JavaPlugin that exposes the methods used below.
        core = (JavaPlugin) getServer().getPluginManager().getPlugin("DuneCore");
        getCommand("duneatelier").setExecutor(this);
        try {
            url = core.getConfig().getString("database.jdbc-url", "");
            // Only MySQL URLs are accepted; the empty default fails here and lands in the outer
            // catch, leaving ready false.
            if (!url.startsWith("jdbc:mysql:")) throw new IllegalStateException();
            auth = new Properties();
            auth.setProperty("user", core.getConfig().getString("database.username", ""));
            auth.setProperty("password", core.getConfig().getString("database.password", ""));
            // MySQL connector timeouts in milliseconds, so a dead database fails a worker task
            // within seconds instead of holding one of the two threads.
            auth.setProperty("connectTimeout", "3000");
            auth.setProperty("socketTimeout", "5000");
            auth.setProperty("allowPublicKeyRetrieval", "false");
            // The driver is loaded through the core plugin's class loader and called directly
            // through connect rather than through DriverManager.
            driver = (Driver) Class.forName("com.mysql.cj.jdbc.Driver", true, core.getClass().getClassLoader())
                    .getDeclaredConstructor().newInstance();
            // Runs every faction and tier decoration check synchronously before the probe; any
            // failure throws and skips the probe and the timer.
            verifyFactory();
            worker.execute(() -> {
                try (Connection c = connect(); Statement q = c.createStatement()) {
                    // LIMIT 0 proves that the table exists and the credentials work without
                    // reading any rows.
                    q.executeQuery("SELECT id FROM dune_kit_sales LIMIT 0").close();
                    ready = true;
                    getLogger().info("Paid kit deliveries ready; no starter items or funds generated.");
                } catch (Exception e) {
                    getLogger().severe("Commerce schema unavailable; item delivery disabled.");
                }
            });
            // Bukkit runs 20 ticks per second, so the first sweep comes after about 10 seconds and
            // then every 15 seconds; queued returns early while ready is false.
            getServer().getScheduler().runTaskTimer(this, () -> {
                for (Player p : getServer().getOnlinePlayers()) queued(p);
            }, 200L, 300L);
        } catch (Exception e) {
            getLogger().severe("Private shared MySQL configuration required.");
        }
    }

    @Override
    public void onDisable() {
        // Clearing ready first makes allowed fail for any callback that still arrives.
        ready = false;
        worker.shutdownNow();
    }

    private Connection connect() throws SQLException {
        Connection c = driver.connect(url, auth);
        // Driver.connect returns null when the driver does not accept the URL; this turns that
        // into an SQLException so the callers' catch paths run.
        if (c == null) throw new SQLException("No SQL driver");
        return c;
    }

    /**
     * Hands work back to the server thread; once the plugin is disabled, the runnable is dropped.
     */
    private void main(Runnable r) {
        if (isEnabled()) getServer().getScheduler().runTask(this, r);
    }

    /**
     * Checked before work is queued and again in each callback, since the player may have logged
     * out or lost permission while the database call ran.
     */
    private boolean allowed(Player p) {
        return ready && p.isOnline() && p.hasPermission("dune.atelier.view");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Any sender that is not a permitted online player, the console included, gets the same
        // refusal; returning true suppresses the usage message.
        if (sender instanceof Player p && allowed(p)) menu(p);
        else sender.sendMessage("Kits Exchange requires an active shared profile and menu access.");
        return true;
    }

    private void website(Player p, String path) {
        p.sendMessage(Component.text("Open Kits Exchange", NamedTextColor.GOLD)
                .clickEvent(ClickEvent.openUrl("https://cp.sandserver.example/" + path)));
    }

    /**
     * Reads pending orders off-thread with the flag false, then builds the choices on the server
     * thread: the exchange link, the sales chapters, one Receive entry per pending order, and
     * Refresh.
     */
    private void menu(Player p) {
        if (!allowed(p) || !busy.add(p.getUniqueId())) return;
        worker.execute(() -> {
            try (Connection c = connect()) {
                List<DeliveryStore.Pending> pending = store.pending(c, p.getUniqueId(), false);
                main(() -> {
                    // Released before the permission recheck, so a player who logged out isn't
                    // left marked busy.
                    busy.remove(p.getUniqueId());
                    if (!allowed(p)) return;
                    List<NativeMenus.Choice> choices = new ArrayList<>();
                    choices.add(new NativeMenus.Choice("Kits Exchange",
                            "Browse designs, prices and confirmed sales.",
                            () -> website(p, "#kits-exchange"),
                            "https://www.sandserver.example/assets/gui/imperial-portal.png"));
                    choices.add(new NativeMenus.Choice("The Loom of the Desert",
                            "Review your five sales chapters and claim treasury-funded rewards.", () -> arc(p)));
                    for (DeliveryStore.Pending item : pending) {
                        choices.add(new NativeMenus.Choice("Receive " + item.name(),
                                item.quality().replace('_', ' ') + " - Four pieces - Already paid",
                                () -> deliver(p, UUID.fromString(item.id()))));
                    }
                    choices.add(new NativeMenus.Choice("Refresh", "Check confirmed purchases.", () -> menu(p)));
                    NativeMenus.show(this, p, "Imperial Atelier",
                            pending.isEmpty()
                                    ? "No unclaimed paid kit orders. Website purchases issue personal redeem codes."
                                    : "Only your paid orders appear here. Make four empty inventory slots before receiving a kit.",
                            choices);
                });
            } catch (Exception e) {
                main(() -> { busy.remove(p.getUniqueId()); if (p.isOnline()) p.sendMessage("Kit receipts are unavailable; no items changed."); });
            }
        });
    }

    /**
     * Same read-then-render pattern as menu, applied to the player's sales chapters.
     */
    private void arc(Player p) {
        if (!allowed(p) || !busy.add(p.getUniqueId())) return;
        worker.execute(() -> {
            try (Connection c = connect()) {
                List<ArcStore.Chapter> chapters = new ArcStore().read(c, p.getUniqueId());
                main(() -> {
                    busy.remove(p.getUniqueId());
                    if (!allowed(p)) return;
                    List<NativeMenus.Choice> choices = new ArrayList<>();
                    StringBuilder text = new StringBuilder(
                            "Sell your own designs to other players. Only paid, delivered kits count; one buyer per tier per UTC day.\n\n");
                    for (ArcStore.Chapter chapter : chapters) {
                        text.append(chapter.title()).append("\n").append(chapter.description())
                                .append("\nDesign: ").append(chapter.templateName()).append("\n")
                                .append(chapter.quality().replace('_', ' ')).append(" · ")
                                .append(chapter.sales()).append('/').append(chapter.target()).append(" sales · ")
                                .append(chapter.reward().toPlainString()).append(" Dunemarks · ")
                                .append(chapter.claimed() ? "Claimed" : chapter.unlocked() ? "In progress" : "Locked")
                                .append("\n\n");
                        // Only chapters the store reports as claimable get a Claim button; the
                        // index passed back identifies the chapter to the store.
                        if (chapter.canClaim()) choices.add(new NativeMenus.Choice(
                                "Claim " + chapter.title(), chapter.reward().toPlainString() + " Dunemarks from the server treasury",
                                () -> claimReward(p, chapter.index())));
                    }
                    choices.add(new NativeMenus.Choice("Refresh", "Read confirmed sales progress.", () -> arc(p)));
                    choices.add(new NativeMenus.Choice("Back", "Return to paid kit deliveries.", () -> menu(p)));
                    NativeMenus.show(this, p, "The Loom of the Desert", text.toString(), choices);
                });
            } catch (Exception e) {
                main(() -> { busy.remove(p.getUniqueId()); if (p.isOnline()) p.sendMessage("Sales progress is unavailable. No reward changed."); });
            }
        });
    }

    /**
     * The claim runs in one manual transaction: commit on success, rollback on any exception, then
     * a rethrow so the outer catch reports the failure and releases the lock.
     */
    private void claimReward(Player p, int index) {
        if (!allowed(p) || !busy.add(p.getUniqueId())) return;
        UUID player = p.getUniqueId();
        worker.execute(() -> {
            try (Connection c = connect()) {
                c.setAutoCommit(false);
                try {
                    ArcStore.Claim result = new ArcStore().claim(c, player, index);
                    c.commit();
                    main(() -> {
                        busy.remove(player);
                        if (!p.isOnline()) return;
                        // Three messages: credited, already claimed, and any other result, which
                        // is reported as waiting on treasury funding. Each follows a commit.
                        p.sendMessage(result == ArcStore.Claim.credited
                                ? "Chapter reward transferred from the server treasury."
                                : result == ArcStore.Claim.already_claimed
                                ? "This chapter reward was already claimed."
                                : "Your reward is pending server treasury funding. You can retry later.");
                        // Reopens the chapter view; busy was cleared just above, so arc can take
                        // the lock again.
                        arc(p);
                    });
                } catch (Exception e) {
                    c.rollback();
                    throw e;
                }
            } catch (Exception e) {
                main(() -> { busy.remove(player); if (p.isOnline()) p.sendMessage("Reward was not committed. No currency was created."); });
            }
        });
    }

    /**
     * Auto-delivery sweep. It reads queued orders with the flag true and, on the server thread,
     * delivers only the first row and only with four empty storage slots; otherwise the order
     * waits for a later sweep.
     */
    private void queued(Player p) {
        if (!allowed(p) || !p.hasPermission("dune.atelier.redeem") || !busy.add(p.getUniqueId())) return;
        worker.execute(() -> {
            try (Connection c = connect()) {
                List<DeliveryStore.Pending> rows = store.pending(c, p.getUniqueId(), true);
                main(() -> {
                    busy.remove(p.getUniqueId());
                    // busy is removed first because deliver takes the lock itself and would
                    // otherwise return at once.
                    if (!rows.isEmpty() && allowed(p) && empty(p) >= 4) deliver(p, UUID.fromString(rows.getFirst().id()));
                });
            } catch (Exception e) { main(() -> busy.remove(p.getUniqueId())); }
        });
    }

    /**
     * Counts null or air entries from getStorageContents only. Example: 36 storage slots with 33
     * filled gives 3, one short of a kit.
     */
    static int empty(Player p) {
        int n = 0;
        for (ItemStack i : p.getInventory().getStorageContents()) if (i == null || i.getType().isAir()) n++;
        return n;
    }

    /**
     * Checks permissions and four free slots, then passes an operation to the core plugin's
     * transactNetworkInventory. The operation locks the order row, builds the kit, adds each piece
     * and marks the order delivered. Any exception inside is rethrown wrapped, so the reflective
     * call fails and the player is told the receipt remains.
     */
    private void deliver(Player p, UUID order) {
        if (!allowed(p) || !p.hasPermission("dune.atelier.redeem") || !busy.add(p.getUniqueId())) return;
        try {
            // Four because decorate only returns lists of exactly four pieces.
            if (empty(p) < 4) {
                p.sendMessage("Make four empty inventory slots; your paid kit stays pending.");
                return;
            }
            Consumer<Connection> operation = c -> {
                try {
                    // These are checked again inside the DuneCore transaction boundary.
                    if (!allowed(p) || !p.hasPermission("dune.atelier.redeem")) throw new IllegalStateException("Delivery permission changed");
                    DeliveryStore.Design design = store.lock(c, p.getUniqueId(), order);
                    List<ItemStack> pieces = kit(p, design, order);
                    // addItem returns the leftovers; a non-empty map means a piece did not fit,
                    // and throwing here stops the order from being marked delivered.
                    for (ItemStack item : pieces) if (!p.getInventory().addItem(item).isEmpty()) throw new IllegalStateException("Inventory capacity changed");
                    store.delivered(c, p.getUniqueId(), order, System.currentTimeMillis());
                } catch (Exception e) { throw new IllegalStateException("Paid kit delivery refused", e); }
            };
            // Exceptions thrown by the operation arrive wrapped by the reflective invoke and land
            // in the catch below.
            core.getClass().getMethod("transactNetworkInventory", Player.class, Consumer.class).invoke(core, p, operation);
            p.sendMessage("Your paid kit has been delivered. Its item code is now used.");
        } catch (Exception e) {
            p.sendMessage("Delivery was not committed. Your paid receipt stays available.");
        } finally { busy.remove(p.getUniqueId()); }
    }

    /**
     * Asks the core plugin for the player's faction, accepts only the five listed names, fetches
     * that faction's base kit and decorates copies of it.
     */
    private List<ItemStack> kit(Player p, DeliveryStore.Design d, UUID order) throws Exception {
        // String.valueOf turns a null faction into the text null, which the set check then
        // rejects.
        String faction = String.valueOf(core.getClass().getMethod("factionOf", Player.class).invoke(core, p));
        if (!Set.of("Fremen", "Harkonnen", "Corrino", "Atreides", "Ordos").contains(faction)) throw new IllegalStateException("Select a playable faction first");
        Object raw = core.getClass().getMethod("createFactionKit", String.class).invoke(core, faction);
        if (raw instanceof List<?> base) return KitFactory.decorate(base, d, order);
        throw new IllegalStateException("Faction factory unavailable");
    }

    /**
     * Runs the decorator for every faction against every tier with a throwaway design. A base kit
     * that can't yield four distinct leather pieces, or whose combat data would change, stops
     * setup before the probe.
     */
    private void verifyFactory() throws Exception {
        for (String faction : List.of("Fremen", "Harkonnen", "Corrino", "Atreides", "Ordos")) {
            Object raw = core.getClass().getMethod("createFactionKit", String.class).invoke(core, faction);
            if (!(raw instanceof List<?> base)) throw new IllegalStateException("Faction factory unavailable");
            for (String quality : DeliveryStore.TIERS) {
                DeliveryStore.Design design = new DeliveryStore.Design(UUID.randomUUID().toString(),
                        "Transient factory verification", "#123456", List.of("Not issued to a player."), quality);
                KitFactory.verify(base, design); // must not mutate or consume the active base kit
            }
        }
        getLogger().info("25 faction/rarity factory cases passed; no inventory or balances touched.");
    }
}
