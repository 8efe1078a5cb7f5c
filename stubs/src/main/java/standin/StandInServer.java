// Stand-in for a Paper server: loads plug-in jars, enables them in depend order, ticks their tasks
// at 20 a second on its main thread and runs console lines. Usable in-process by tests as well.
package standin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickCallback;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

/**
 * Keeps loaded plug-ins, their commands and permission defaults, online players and pending tasks
 * in one object that also installs itself as the Bukkit server. load reads plugin.yml and
 * registers a plug-in, and start then enables each registered plug-in, enabling its depend entries
 * first. tick moves newly scheduled tasks into the task list and runs the ones that are due, while
 * console and dispatch hand lines to plug-in command executors or to click callbacks. Every line
 * goes through print and is kept, so tests can search it with lines, await and click.
 */
public final class StandInServer implements Server, PluginManager, BukkitScheduler {
    private static final Pattern PLAYER_LINE = Pattern.compile("([A-Za-z0-9_]{3,16}):\\s*(.+)");
    private static final Pattern CLICK = Pattern.compile("\\[run_command /(\\S+ ?\\d*)]");
    private static final Map<Integer, Callback> CALLBACKS = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT_CALLBACK = new AtomicInteger();

    private final Path folder;
    private final World world = new World("arrakis");
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, Path> sources = new ConcurrentHashMap<>();
    private final Map<String, List<String>> depends = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final List<Task> tasks = new ArrayList<>();
    private final ConcurrentLinkedQueue<Task> incoming = new ConcurrentLinkedQueue<>();
    private final List<String> output = new ArrayList<>();
    private final ConsoleCommandSender console = new Console();
    private long tick;
    private volatile boolean running = true;

    private record Callback(ClickCallback<Audience> action, AtomicInteger uses, long expires) { }

    public StandInServer(Path folder) {
        this.folder = folder;
        Bukkit.setServer(this);
        DuneCore core = new DuneCore();
        register(core, "DuneCore", folder.resolve("plugins/DuneCore"), name -> null, List.of());
    }

    // ---- plug-ins ----

    /** Reads plugin.yml from a jar or a classes folder and builds its main class; enable comes later. */
    public JavaPlugin load(Path source) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {source.toUri().toURL()}, StandInServer.class.getClassLoader());
        Map<String, Object> yml;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) { yml = new Yaml().load(in); }
        String name = (String) yml.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
        List<String> names = new ArrayList<>();
        if (yml.get("commands") instanceof Map<?, ?> map) map.keySet().forEach(k -> names.add(String.valueOf(k)));
        if (yml.get("permissions") instanceof Map<?, ?> map) map.forEach((k, v) -> permissionDefaults.put(String.valueOf(k),
                String.valueOf(v instanceof Map<?, ?> p && p.get("default") != null ? p.get("default") : "op")));
        @SuppressWarnings("unchecked") List<String> depend = (List<String>) yml.getOrDefault("depend", List.of());
        sources.put(name, source);
        depends.put(name, depend);
        register(plugin, name, folder.resolve("plugins").resolve(name), loader::findResource, names);
        return plugin;
    }

    private void register(JavaPlugin plugin, String name, Path data, Function<String, URL> resources, List<String> names) {
        Map<String, PluginCommand> own = new LinkedHashMap<>();
        for (String command : names) own.put(command, new PluginCommand(command, plugin));
        commands.putAll(own);
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord r) {
                print("[" + r.getLevel() + "] [" + name + "] " + r.getMessage() + (r.getThrown() == null ? "" : " " + r.getThrown()));
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
        plugin.init(this, name, data, resources, own, logger);
        plugins.put(name, plugin);
    }

    /** Loads plugins/*.jar and enables every plug-in that is not enabled yet, dependencies first. */
    public void start() throws Exception {
        Path dir = folder.resolve("plugins");
        if (Files.isDirectory(dir)) try (Stream<Path> jars = Files.list(dir)) {
            for (Path jar : jars.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) load(jar);
        }
        for (String name : List.copyOf(plugins.keySet())) enable(name, new HashSet<>());
    }

    private boolean enable(String name, Set<String> seen) {
        JavaPlugin plugin = plugins.get(name);
        if (plugin == null || !seen.add(name)) return plugin != null && plugin.isEnabled();
        if (plugin.isEnabled()) return true;
        for (String dependency : depends.getOrDefault(name, List.of()))
            if (!enable(dependency, seen)) { print("[SEVERE] Could not load " + name + ": unknown or disabled dependency " + dependency); return false; }
        print("[INFO] Enabling " + name);
        plugin.setEnabled(true);
        try { plugin.onEnable(); }
        catch (Throwable t) { print("[SEVERE] Error occurred while enabling " + name + ": " + t); disablePlugin(plugin); }
        return plugin.isEnabled();
    }

    /** A restart of one plug-in: disable it, build a new instance from the same jar and enable it. */
    public JavaPlugin restart(String name) throws Exception {
        disablePlugin(plugins.get(name));
        JavaPlugin fresh = load(sources.get(name));
        enable(name, new HashSet<>());
        return fresh;
    }

    @Override public JavaPlugin getPlugin(String name) { return plugins.get(name); }

    @Override public void disablePlugin(JavaPlugin plugin) {
        if (!plugin.isEnabled()) return;
        print("[INFO] Disabling " + plugin.getName());
        try { plugin.onDisable(); } catch (Throwable t) { print("[SEVERE] Error occurred while disabling " + plugin.getName() + ": " + t); }
        plugin.setEnabled(false);
        synchronized (tasks) { tasks.removeIf(t -> t.plugin == plugin); }
    }

    public void stop() {
        List<JavaPlugin> all = new ArrayList<>(plugins.values());
        for (int i = all.size() - 1; i >= 0; i--) disablePlugin(all.get(i));
        running = false;
    }

    // ---- scheduler ----

    private final class Task implements BukkitTask {
        final JavaPlugin plugin; final Runnable work; final long period; long next; volatile boolean cancelled;
        Task(JavaPlugin plugin, Runnable work, long delay, long period) { this.plugin = plugin; this.work = work; this.period = period; this.next = delay; }
        @Override public void cancel() { cancelled = true; }
    }

    @Override public BukkitTask runTask(JavaPlugin plugin, Runnable task) { return runTaskTimer(plugin, task, 0, -1); }

    @Override public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        // A disabled plug-in gets an IllegalStateException here, where Bukkit throws
        // IllegalPluginAccessException with the same message.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task t = new Task(plugin, task, Math.max(delay, 1), period);
        incoming.add(t);
        return t;
    }

    /** One server tick: runs every task that is due. */
    public void tick() {
        tick++;
        List<Task> due = new ArrayList<>();
        synchronized (tasks) {
            for (Task t; (t = incoming.poll()) != null; ) { t.next += tick - 1; tasks.add(t); }
            tasks.removeIf(t -> t.cancelled || !t.plugin.isEnabled());
            for (Task t : tasks) if (t.next <= tick) due.add(t);
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            try { t.work.run(); }
            catch (Throwable e) { print("[WARNING] [" + t.plugin.getName() + "] Task generated an exception: " + e); }
            // A period of zero ends the task after one run here, whereas Bukkit turns a period of
            // zero into one and repeats the task every tick.
            if (t.period > 0) t.next = tick + t.period; else t.cancelled = true;
        }
    }

    /** Ticks as fast as the work allows until the condition holds; false after the timeout. */
    public boolean tickUntil(BooleanSupplier condition, Duration timeout) throws InterruptedException {
        long end = System.nanoTime() + timeout.toNanos();
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) return false;
            tick();
            Thread.sleep(0, 100_000);
        }
        return true;
    }

    /** Ticks until a printed line from index from on contains the text, and returns that line. */
    public String await(int from, String text) throws InterruptedException {
        String[] found = new String[1];
        if (!tickUntil(() -> (found[0] = lines().stream().skip(from).filter(l -> l.contains(text)).findFirst().orElse(null)) != null, Duration.ofSeconds(60)))
            throw new IllegalStateException("Never printed: " + text);
        return found[0];
    }

    // ---- world, players, permissions ----

    @Override public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    @Override public PluginManager getPluginManager() { return this; }
    @Override public BukkitScheduler getScheduler() { return this; }
    @Override public synchronized Collection<? extends Player> getOnlinePlayers() { return List.copyOf(players.values()); }

    /** The player of that name, who joins first if not online; offline-mode UUID as in Paper. */
    public synchronized Player join(String name) {
        return players.computeIfAbsent(name, n -> {
            print(n + " joined the game");
            return new Player(n, UUID.nameUUIDFromBytes(("OfflinePlayer:" + n).getBytes(StandardCharsets.UTF_8)), this::permitted,
                    message -> { for (String line : render(message).split("\n")) print("[" + n + "] " + line); });
        });
    }

    private boolean permitted(Player player, String node) {
        boolean op = ops.contains(player.getName().toLowerCase());
        return switch (permissionDefaults.getOrDefault(node, "op").toLowerCase()) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op" -> !op;
            default -> op;
        };
    }

    // ---- commands and console ----

    /** Runs one command line for a sender, as Paper does; an executor's exception is reported, not thrown. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.strip().replaceFirst("^/", "").split("\\s+");
        String label = words[0].toLowerCase();
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (label.equals("callback") && sender instanceof Player p && args.length == 1) { callback(p, args[0]); return; }
        PluginCommand command = commands.get(label);
        if (command == null || !command.getPlugin().isEnabled()) { sender.sendMessage("Unknown command. Type \"/help\" for help."); return; }
        try { command.execute(sender, label, args); }
        catch (Throwable t) {
            print("[SEVERE] Unhandled exception executing command '" + line.strip() + "' in plugin " + command.getPlugin().getName() + ": " + t);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    public ConsoleCommandSender console() { return console; }

    /** One console line: op/deop NAME, NAME: command (the player joins first), stop, or a console command. */
    public void console(String line) {
        if (line.isBlank()) return;
        Matcher m = PLAYER_LINE.matcher(line.strip());
        String[] words = line.strip().split("\\s+");
        if (words[0].equals("stop")) stop();
        else if (words.length == 2 && words[0].equals("op")) { ops.add(words[1].toLowerCase()); print("Made " + words[1] + " a server operator"); }
        else if (words.length == 2 && words[0].equals("deop")) { ops.remove(words[1].toLowerCase()); print("Made " + words[1] + " no longer a server operator"); }
        else if (m.matches()) dispatch(join(m.group(1)), m.group(2));
        else dispatch(console, line);
    }

    private void callback(Player player, String id) {
        Callback callback;
        try { callback = CALLBACKS.get(Integer.parseInt(id)); } catch (NumberFormatException e) { callback = null; }
        if (callback == null || System.currentTimeMillis() > callback.expires || callback.uses.get() == 0) {
            player.sendMessage("This click action is no longer available.");
            return;
        }
        callback.uses.decrementAndGet();
        callback.action.accept(player);
    }

    /** Runs the click target of the newest line the player was sent that contains the text. */
    public void click(Player player, String text) {
        List<String> seen = lines();
        for (int i = seen.size() - 1; i >= 0; i--) {
            Matcher m = CLICK.matcher(seen.get(i));
            if (seen.get(i).startsWith("[" + player.getName() + "] ") && seen.get(i).contains(text) && m.find()) { dispatch(player, m.group(1)); return; }
        }
        throw new IllegalStateException(player.getName() + " was never offered: " + text);
    }

    /** Serves Adventure's click callbacks, as Paper does: a click runs "/callback N" for the clicker. */
    public static final class Callbacks implements ClickCallback.Provider {
        @Override public ClickEvent create(ClickCallback<Audience> callback, ClickCallback.Options options) {
            int id = NEXT_CALLBACK.incrementAndGet();
            CALLBACKS.put(id, new Callback(callback, new AtomicInteger(options.uses()), System.currentTimeMillis() + options.lifetime().toMillis()));
            return ClickEvent.runCommand("/callback " + id);
        }
    }

    // ---- output ----

    /** Plain text, each hover shown on one line in parentheses and each click target in brackets. */
    static String render(Component c) {
        StringBuilder b = new StringBuilder(c instanceof TextComponent t ? t.content() : "");
        for (Component child : c.children()) b.append(render(child));
        if (c.hoverEvent() != null && c.hoverEvent().value() instanceof Component hover)
            b.append(" (").append(PlainTextComponentSerializer.plainText().serialize(hover).replace("\n", " / ")).append(')');
        if (c.clickEvent() != null) b.append(" [").append(c.clickEvent().action().name().toLowerCase()).append(' ').append(c.clickEvent().value()).append(']');
        return b.toString().replaceAll("\u00a7.", "");
    }

    void print(String line) {
        synchronized (output) { output.add(line); }
        System.out.println(line);
    }

    /** Every line printed so far. */
    public List<String> lines() { synchronized (output) { return List.copyOf(output); } }

    private final class Console implements ConsoleCommandSender {
        @Override public void sendMessage(String message) { sendMessage(Component.text(message)); }
        @Override public void sendMessage(Component message) { print(render(message)); }
        /**
         * Every node is granted to this console, while Bukkit's console is checked as an operator
         * and so is denied nodes whose default is false or not op.
         */
        @Override public boolean hasPermission(String name) { return true; }
        @Override public String getName() { return "CONSOLE"; }
    }

    /** Started in a server folder (or the one given): runs console lines from standard input until stop. */
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Path.of(args.length > 0 ? args[0] : "."));
        server.start();
        BlockingQueue<String> typed = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) typed.add(line);
            } catch (Exception ignored) { }
            typed.add("stop");
        }, "console");
        reader.setDaemon(true);
        reader.start();
        server.print("Done; type a command, NAME: command, op NAME or stop.");
        while (server.running) {
            long next = System.nanoTime() + 50_000_000L;
            server.tick();
            for (String line; (line = typed.poll()) != null && server.running; ) server.console(line);
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
        System.exit(0);
    }
}
