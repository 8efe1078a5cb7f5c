/*
 * Velocity proxy plugin that checks the ban store at three points: at login, before each backend
 * server connection, and every two seconds for everyone online. Any failure, including a store
 * that never loaded, denies or disconnects the player with a temporary-unavailability message
 * instead of letting them through.
 */
package com.welvelio.ban;

import com.google.inject.Inject;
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

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.kyori.adventure.text.Component;

import org.slf4j.Logger;

public final class NetworkBanGuard {
    /**
     * store is volatile because it is assigned during proxy initialisation but read on async event
     * threads and on the scheduler; polling stops a slow check from overlapping the next run.
     */
    private final ProxyServer proxy; private final Logger logger; private final Path directory; private volatile BanStore store; private ScheduledTask task; private final AtomicBoolean polling = new AtomicBoolean();
    private static final Component UNAVAILABLE = Component.text("Maplecrest moderation verification is temporarily unavailable. Please reconnect shortly.");
    @Inject public NetworkBanGuard(ProxyServer proxy, Logger logger, @DataDirectory Path directory) { this.proxy = proxy; this.logger = logger; this.directory = directory; }

    @Subscribe public void initialize(ProxyInitializeEvent event) {
        // If reading the file or constructing the store throws, store stays null and every later
        // check fails closed.
        try { Files.createDirectories(directory); Properties p = new Properties(); try (InputStream stream = Files.newInputStream(directory.resolve("database.properties"))) { p.load(stream); } store = new BanStore(p.getProperty("jdbc-url", ""), p.getProperty("username", ""), p.getProperty("password", "")); store.initialize(); logger.info("DuneBan network guard enabled; live MySQL verification required."); }
        catch (Exception e) { logger.error("DuneBan private database.properties is unavailable. Network login remains fail-closed."); }
        // The poll is scheduled even when setup failed, and in that state each run disconnects
        // everyone online.
        task = proxy.getScheduler().buildTask(this, this::poll).repeat(Duration.ofSeconds(2)).schedule();
    }
    @Subscribe public void shutdown(ProxyShutdownEvent event) { if (task != null) task.cancel(); }

    /**
     * Runs the lookup off the event thread; an active ban denies the login with its notice, and
     * any exception denies it with UNAVAILABLE.
     */
    @Subscribe public EventTask login(LoginEvent event) { return EventTask.async(() -> {
        try { if (store == null) throw new IllegalStateException(); BanRecord ban = store.find(event.getPlayer().getUniqueId()); if (ban != null) event.setResult(ResultedEvent.ComponentResult.denied(Component.text(ban.notice()))); }
        catch (Exception e) { event.setResult(ResultedEvent.ComponentResult.denied(UNAVAILABLE)); }
    }); }
    @Subscribe public EventTask transfer(ServerPreConnectEvent event) { return EventTask.async(() -> {
        // Besides denying the server switch, the player is disconnected from the proxy, both for a
        // ban and for a failed lookup.
        try { if (store == null) throw new IllegalStateException(); BanRecord ban = store.find(event.getPlayer().getUniqueId()); if (ban != null) { event.setResult(ServerPreConnectEvent.ServerResult.denied()); event.getPlayer().disconnect(Component.text(ban.notice())); } }
        catch (Exception e) { event.setResult(ServerPreConnectEvent.ServerResult.denied()); event.getPlayer().disconnect(UNAVAILABLE); }
    }); }

    // Periodically kicks banned players; if the check fails, everyone is disconnected (fail-closed).
    private void poll() {
        // Skips this run if the previous one is still querying.
        if (!polling.compareAndSet(false, true)) return;
        try {
            // Copies the player list so it stays fixed during the check; returning here still
            // clears the flag in finally.
            List<Player> players = List.copyOf(proxy.getAllPlayers()); if (players.isEmpty()) return;
            // One batched query covers everyone online, and players are matched to bans by UUID,
            // while isActive skips anyone who left in the meantime; any failure disconnects
            // everyone, including the throw from online when more than 5000 players are connected.
            try { if (store == null) throw new IllegalStateException(); Map<UUID, BanRecord> banned = new HashMap<>(); for (BanRecord ban : store.online(players.stream().map(Player::getUniqueId).toList())) banned.put(ban.player(), ban); for (Player player : players) { BanRecord ban = banned.get(player.getUniqueId()); if (ban != null && player.isActive()) player.disconnect(Component.text(ban.notice())); } }
            catch (Exception e) { for (Player player : players) if (player.isActive()) player.disconnect(UNAVAILABLE); }
        } finally { polling.set(false); }
    }
}
