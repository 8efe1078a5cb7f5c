// Stand-in for a Velocity proxy: loads plug-ins, fires their events and runs their tasks, no more.
package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.inject.Guice;
import com.velocitypowered.api.event.EventTask;
import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Console lines: login NAME UUID, connect NAME SERVER, quit NAME, stop. Tests drive the same calls
 * in-process: new StandInProxy(folder), load(jarOrClassesDir), start(), login(...), stop(), lines().
 */
public final class StandInProxy implements ProxyServer, Scheduler {
    private static final Logger LOG = LoggerFactory.getLogger("proxy");
    private static final String USAGE = "Commands: login NAME UUID, connect NAME SERVER, quit NAME, stop";
    private record Handler(Object plugin, Method method) { }
    private final Path folder;
    private final List<Handler> handlers = new ArrayList<>(); private final List<URLClassLoader> loaders = new ArrayList<>();
    private final Map<String, ProxyPlayer> players = new ConcurrentHashMap<>(); private final List<String> lines = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService timer = Executors.newScheduledThreadPool(1, Thread.ofPlatform().daemon().factory());
    private final ExecutorService pool = Executors.newCachedThreadPool(Thread.ofPlatform().daemon().factory());

    public StandInProxy(Path folder) { this.folder = folder; }

    public static void main(String[] args) throws Exception {
        StandInProxy proxy = new StandInProxy(Path.of(args.length > 0 ? args[0] : "."));
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(Files.createDirectories(proxy.folder.resolve("plugins")), "*.jar")) { for (Path jar : jars) proxy.load(jar); }
        proxy.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line; while ((line = in.readLine()) != null && proxy.command(line)) { }
        proxy.stop();
    }

    /** Loads a jar, or a classes folder, holding velocity-plugin.json; returns false for anything else. */
    public boolean load(Path source) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] { source.toUri().toURL() }, StandInProxy.class.getClassLoader());
        URL descriptor = loader.findResource("velocity-plugin.json");
        if (descriptor == null) { loader.close(); return false; }
        JsonObject json; try (Reader reader = new InputStreamReader(descriptor.openStream(), StandardCharsets.UTF_8)) { json = JsonParser.parseReader(reader).getAsJsonObject(); }
        String id = json.get("id").getAsString(); Class<?> main = loader.loadClass(json.get("main").getAsString());
        // Only the ProxyServer, the Logger and the @DataDirectory Path are bound; Velocity binds
        // more, such as the plug-in's container and managers, and orders plug-ins by their
        // declared dependencies, where here they load in the order load is called.
        Object plugin = Guice.createInjector(binder -> {
            binder.bind(ProxyServer.class).toInstance(this);
            binder.bind(Logger.class).toInstance(LoggerFactory.getLogger(id));
            binder.bind(Path.class).annotatedWith(DataDirectory.class).toInstance(folder.resolve("plugins").resolve(id));
        }).getInstance(main);
        for (Method method : main.getMethods()) if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1) handlers.add(new Handler(plugin, method));
        loaders.add(loader); print("Loaded " + id); return true;
    }
    public void start() { fire(new ProxyInitializeEvent()); print("Proxy started"); }
    public void stop() {
        fire(new ProxyShutdownEvent()); timer.shutdownNow(); pool.shutdownNow();
        for (URLClassLoader loader : loaders) try { loader.close(); } catch (IOException e) { LOG.warn("Closing " + loader, e); }
        print("Proxy stopped");
    }

    /** Calls each matching handler in turn; a returned EventTask runs on the pool and is awaited. */
    private <E> E fire(E event) {
        // Handlers run on the caller's thread in load order and fire returns when all are done;
        // Velocity dispatches on its own threads, honours each @Subscribe order and returns a
        // future.
        for (Handler handler : handlers) {
            if (!handler.method().getParameterTypes()[0].isInstance(event)) continue;
            try { if (handler.method().invoke(handler.plugin(), event) instanceof EventTask task) pool.submit(task::run).get(); }
            catch (Exception e) { LOG.error("Handler " + handler.method() + " failed", e); }
        }
        return event;
    }

    /** Returns null when allowed (the player is then online), else the plain text of the reason. */
    public String login(String name, UUID id) {
        ProxyPlayer player = new ProxyPlayer(name, id);
        // Only LoginEvent is fired here; Velocity also fires pre-login, profile-request and
        // post-login events, and quit and disconnect below fire no DisconnectEvent.
        ResultedEvent.ComponentResult result = fire(new LoginEvent(player)).getResult();
        if (!result.isAllowed()) { String reason = plain(result.getReasonComponent().orElse(Component.empty())); print(name + " denied: " + reason); return reason; }
        player.active = true; players.put(name, player); print(name + " allowed"); return null;
    }
    public boolean connect(String name, String server) {
        ProxyPlayer player = players.get(name);
        if (player == null) { print(name + " is not online"); return false; }
        boolean allowed = fire(new ServerPreConnectEvent(player)).getResult().isAllowed();
        print(name + " -> " + server + (allowed ? " allowed" : " denied")); return allowed;
    }
    public void quit(String name) { ProxyPlayer player = players.remove(name); if (player != null) { player.active = false; print(name + " left"); } }
    public boolean online(String name) { return players.containsKey(name); }
    /** Everything printed so far, one entry per print. */
    public List<String> lines() { return List.copyOf(lines); }

    /** Runs one console line; false means stop. */
    public boolean command(String line) {
        String[] words = line.trim().split("\\s+");
        try {
            switch (words[0]) {
                case "login" -> login(words[1], UUID.fromString(words[2]));
                case "connect" -> connect(words[1], words[2]);
                case "quit" -> quit(words[1]);
                case "stop" -> { return false; }
                case "" -> { }
                default -> print(USAGE);
            }
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) { print(USAGE); }
        return true;
    }

    private void print(String line) { System.out.println(line); lines.add(line); }
    private static String plain(Component component) { return PlainTextComponentSerializer.plainText().serialize(component); }

    @Override public Scheduler getScheduler() { return this; }
    @Override public Collection<Player> getAllPlayers() { return List.copyOf(players.values()); }
    @Override public TaskBuilder buildTask(Object plugin, Runnable task) {
        return new TaskBuilder() {
            private Duration period;
            @Override public TaskBuilder repeat(Duration value) { period = value; return this; }
            @Override public ScheduledTask schedule() {
                Runnable guarded = () -> { try { task.run(); } catch (RuntimeException e) { LOG.error("Task failed", e); } };
                // All tasks run on the one timer thread, so a slow task delays the rest, where
                // Velocity runs them on a pool; with no delay option, each starts at once.
                Future<?> future = period == null ? timer.submit(guarded) : timer.scheduleAtFixedRate(guarded, 0, period.toMillis(), TimeUnit.MILLISECONDS);
                return () -> future.cancel(false);
            }
        };
    }

    private final class ProxyPlayer implements Player {
        private final String name; private final UUID id; private volatile boolean active;
        ProxyPlayer(String name, UUID id) { this.name = name; this.id = id; }
        @Override public UUID getUniqueId() { return id; }
        @Override public boolean isActive() { return active; }
        @Override public void disconnect(Component reason) { if (players.remove(name, this)) { active = false; print(name + " disconnected: " + plain(reason)); } }
    }
}
