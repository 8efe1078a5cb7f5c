/*
 * Loads the ban guard into a test proxy and checks that logins and server switches are denied for
 * banned players. Disconnects also come when a ban appears after login, and the guard denies
 * everyone when it cannot reach its database. Each test builds proxies on fresh temporary folders,
 * pointed at the test database or at nothing. Bans are written separately through BanStore, as a
 * moderation tool would. Every proxy created is stopped after the test.
 */
package com.welvelio.ban;

import static com.welvelio.ban.BanStoreTest.env;
import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInProxy;

/** The guard loaded from target/classes by velocity-plugin.json into the stand-in proxy. */
class NetworkBanGuardTest {
    /**
     * The message any login gets when the guard cannot check bans.
     */
    private static final String UNAVAILABLE = "Maplecrest moderation verification is temporarily unavailable. Please reconnect shortly.";
    private final List<StandInProxy> proxies = new ArrayList<>();
    private final UUID player = UUID.randomUUID(), actor = UUID.randomUUID();

    private StandInProxy proxy(String url) throws Exception {
        // Each proxy gets its own temporary folder; the guard's data folder is plugins/duneban
        // inside it.
        Path folder = Files.createTempDirectory("proxy"), data = Files.createDirectories(folder.resolve("plugins/duneban"));
        // With url null no properties file is written, so the guard has no database settings.
        if (url != null) Files.writeString(data.resolve("database.properties"), "jdbc-url=" + url + "\nusername=" + env("MYSQL_TEST_USER") + "\npassword=" + env("MYSQL_TEST_PASSWORD") + "\n");
        StandInProxy proxy = new StandInProxy(folder); proxies.add(proxy);
        // load must report success before the proxy starts.
        assertTrue(proxy.load(Path.of("classes"))); proxy.start(); return proxy;
    }
    /**
     * Each call opens a separate store and adds the same ban for player.
     */
    private BanRecord ban() throws Exception { return BanStoreTest.store().add(player, "Paul", actor, "Stilgar", "Spice smuggling", null, "test"); }
    @AfterEach void stop() { proxies.forEach(StandInProxy::stop); }

    @Test void loginDeniedForABannedPlayerOnAFreshDatabase() throws Exception {
        // Without its tables the guard would deny everyone; it must create them at start.
        try (Connection c = DriverManager.getConnection(env("MYSQL_TEST_URL"), env("MYSQL_TEST_USER"), env("MYSQL_TEST_PASSWORD"))) { c.createStatement().execute("DROP TABLE IF EXISTS dune_network_bans, dune_network_ban_locks"); }
        StandInProxy proxy = proxy(env("MYSQL_TEST_URL"));
        // login returns null when the player is let in, and the denial text otherwise.
        assertNull(proxy.login("Chani", UUID.randomUUID()));
        assertTrue(proxy.online("Chani"));
        // The denial text is exactly the ban's own notice.
        assertEquals(ban().notice(), proxy.login("Paul", player));
        assertFalse(proxy.online("Paul"));
    }

    @Test void loginDeniedWhenTheDatabaseIsMissingOrDown() throws Exception {
        // Binding port 0 gets a free port, and closing the socket leaves nothing listening there.
        int closed; try (ServerSocket socket = new ServerSocket(0)) { closed = socket.getLocalPort(); }
        // Both the missing config and the unreachable database deny login with the unavailable
        // message instead of letting the player in.
        for (String url : new String[] { null, "jdbc:mysql://127.0.0.1:" + closed + "/dune" }) assertEquals(UNAVAILABLE, proxy(url).login("Chani", player));
    }

    @Test void serverSwitchDeniedAndDisconnectedForABannedPlayer() throws Exception {
        StandInProxy proxy = proxy(env("MYSQL_TEST_URL"));
        // Paul logs in before the ban exists, so only the later switch can be denied.
        assertNull(proxy.login("Paul", player)); BanRecord ban = ban();
        assertFalse(proxy.connect("Paul", "arrakis"));
        // The switch denial also disconnects Paul with the ban notice.
        assertTrue(proxy.lines().containsAll(List.of("Paul disconnected: " + ban.notice(), "Paul -> arrakis denied")));
        assertFalse(proxy.online("Paul"));
    }

    @Test void pollDisconnectsAPlayerBannedAfterLogin() throws Exception {
        StandInProxy proxy = proxy(env("MYSQL_TEST_URL"));
        assertNull(proxy.login("Paul", player)); BanRecord ban = ban();
        // Waits up to 50 × 100 ms = 5 s for the guard to notice the new ban and disconnect Paul.
        for (int i = 0; i < 50 && proxy.online("Paul"); i++) Thread.sleep(100);
        assertTrue(proxy.lines().contains("Paul disconnected: " + ban.notice()));
    }
}
