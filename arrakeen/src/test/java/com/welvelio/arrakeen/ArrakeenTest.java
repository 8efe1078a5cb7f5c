/*
 * Drives the Arrakeen installer plugin through console and player commands in a test server. It
 * checks log lines, world blocks and the status and verify reports. Each test starts a server on a
 * temporary folder and builds the exact install command from the world UUID and plan hash in the
 * status line. Tests cover a missing plan at enable, a full build with verify and replay refusal,
 * argument, sender and world-binding refusals, resuming after a restart, a reissued install that
 * only verifies, and the sietch audit against blocks placed by hand.
 */
package com.welvelio.arrakeen;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.UUID;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** The Arrakeen installer in the stand-in server: its plan check and every console command. */
class ArrakeenTest {
    /**
     * Folder holding plugin.yml and plan.bin.gz; the first test copies only plugin.yml from here.
     */
    static final Path CLASSES = Path.of("classes");
    @TempDir Path dir;
    /**
     * Reassigned by every start call, so the AfterEach hook stops whichever server was started
     * last.
     */
    StandInServer server;

    @AfterEach void stop() { server.stop(); }

    JavaPlugin start(Path classes) throws Exception { server = new StandInServer(dir); JavaPlugin p = server.load(classes); server.start(); return p; }
    String run(String line) { int mark = server.lines().size(); server.console(line); return String.join("\n", server.lines().subList(mark, server.lines().size())); }
    void expect(String line, String text) { String out = run(line); assertTrue(out.contains(text), out); }
    /**
     * Index 1 of the space-split status is world=<uuid> and index 2 is plan=<sha>; substring(6)
     * and substring(5) strip those prefixes.
     */
    String install() { String[] s = run("arrakeen status").split(" "); return "arrakeen install " + s[1].substring(6) + " " + s[2].substring(5); }
    World world() { return server.getWorld("arrakis"); }
    void installToCompletion() throws Exception { int mark = server.lines().size(); server.console(install()); server.await(mark, "ARRAKEEN_COMPLETE world=" + world().getUID() + " spawn=0,72,0"); }
    /**
     * Hashes the compressed file bytes as stored, not the decompressed plan, and prints lowercase
     * hex; both the enable log and the status must show exactly this value.
     */
    static String sha() throws Exception { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(CLASSES.resolve("plan.bin.gz")))); }

    @Test void enableChecksThePlanStatusShowsItAMissingPlanDisables() throws Exception {
        start(CLASSES);
        assertTrue(server.lines().contains("[INFO] [Arrakeen] Original build loaded; no automatic edits. Plan SHA256=" + sha()));
        // A fresh world reports no progress: column 0, not complete, nothing running.
        assertEquals("ARRAKEEN_STATUS world=" + world().getUID() + " plan=" + sha() + " complete=false column=0 running=false", run("arrakeen status"));
        server.stop();
        Path copy = Files.createDirectories(dir.resolve("copy")); // plugin.yml only; the classes come from the class path
        Files.copy(CLASSES.resolve("plugin.yml"), copy.resolve("plugin.yml"));
        // With no plan file in the folder, enable fails with a NullPointerException and the plugin
        // stays disabled.
        assertFalse(start(copy).isEnabled());
        assertTrue(server.lines().contains("[SEVERE] [Arrakeen] Installer disabled: java.lang.NullPointerException"));
    }

    @Test void installBuildsThePlanVerifiesAndRefusesReplay() throws Exception {
        start(CLASSES);
        installToCompletion();
        // A finished build reports column 106496 with complete=true and no task running.
        expect("arrakeen status", "complete=true column=106496 running=false");
        // The two block checks sample the built plan at fixed points.
        assertEquals(Material.SANDSTONE, world().getType(-294, 66, -120));
        assertEquals(Material.CHISELED_SANDSTONE, world().getType(121, 71, 135));
        expect("arrakeen verify", "ARRAKEEN_VERIFY safeDestinations=24 spawn=0,72,0");
        // Replay is refused once the build is complete.
        expect(install(), "Already running or complete; refusing replay.");
    }

    @Test void installRefusesPlayersWrongKeysAnotherWorldAndVerifyAnUnbuiltOne() throws Exception {
        Files.createDirectories(dir.resolve("plugins/Arrakeen"));
        // Binds the data folder to a random world UUID, so a correct install command must still be
        // refused.
        Files.writeString(dir.resolve("plugins/Arrakeen/config.yml"), "world: " + UUID.randomUUID() + "\n");
        start(CLASSES);
        String install = install(), usage = "Use arrakeen install <exact Arrakis UUID> <exact plan SHA256>";
        // The reply is tagged with Alice, so the command came from a player rather than the
        // console and is refused for that reason.
        expect("Alice: " + install, "[Alice] This world installer is console-only.");
        // A well-formed UUID that is not this world's yields usage, not the mismatch error, even
        // though the config binding is wrong too.
        expect(install.replace(world().getUID().toString(), UUID.randomUUID().toString()), usage);
        // One extra character on the SHA also counts as a wrong argument.
        expect(install + "0", usage);
        expect(install, "World UUID mismatch; refusing reuse.");
        // Verify on a world that was never built fails because a destination is blocked.
        expect("arrakeen verify", "IllegalStateException: Blocked destination");
    }

    @Test void installReissuedAfterAFailedFinalVerifyOnlyVerifiesAgain() throws Exception {
        Files.createDirectories(dir.resolve("plugins/Arrakeen"));
        // Starting at the last saved column leaves install only the final verify, which fails on
        // this world.
        Files.writeString(dir.resolve("plugins/Arrakeen/config.yml"), "column: 106496\n"); // the last column was saved, verify then failed
        start(CLASSES);
        int mark = server.lines().size();
        server.console(install());
        assertTrue(server.await(mark, "ARRAKEEN_FAILED").contains("ARRAKEEN_FAILED column=106496 java.lang.IllegalStateException: Blocked destination"));
        // Still AIR, so the reissued install placed nothing there.
        assertEquals(Material.AIR, world().getType(-294, 66, 136)); // first column past the plan's z extent
    }

    @Test void restartMidInstallResumesFromTheSavedColumn() throws Exception {
        start(CLASSES);
        server.console(install());
        // A mark of 0 searches the whole log, so the restart comes as soon as a progress line
        // starting with 8 appears.
        server.await(0, "ARRAKEEN_PROGRESS 8");
        server.restart("Arrakeen");
        expect("arrakeen status", "complete=false column=8192 running=false");
        int mark = server.lines().size();
        installToCompletion();
        // A run that started again from column 0 would reprint counts from 8000 to 8999 followed
        // by a slash; none may appear after the mark.
        assertTrue(server.lines().stream().skip(mark).noneMatch(l -> l.matches(".*PROGRESS 8\\d{3}/.*")));
    }

    @Test void sietchAuditsPoolChestAndRooms() throws Exception {
        start(CLASSES);
        int x = -200, y = 52, z = 90; // y is the audit's reference height at this x, z
        // Fills a disc of radius 5 centred at z+8, four layers from y-28 to y-25. Counting columns
        // with ox²+oz² ≤ 25 gives 11+18+18+18+14+2 = 81, and 4 layers give the 324 water blocks
        // expected below.
        for (int ox = -5; ox <= 5; ox++) for (int oz = -5; oz <= 5; oz++) for (int yy = y - 28; yy <= y - 25; yy++)
            if (ox * ox + oz * oz <= 25) world().setType(x + ox, yy, z + 8 + oz, Material.WATER);
        world().setType(x, y - 14, z - 10, Material.CHEST);
        // The expected line reports extraRooms=true after these two blocks, mirrored at x-18 and
        // x+18, are cleared.
        world().setType(x - 18, y - 7, z - 26, Material.AIR);
        world().setType(x + 18, y - 7, z - 26, Material.AIR);
        expect("arrakeen sietch -200 90", "SIETCH_VERIFY x=-200 z=90 water=324 leaks=0 chest=CHEST extraRooms=true");
        // Far from any built sietch the audit throws, and the error surfaces as an exception in
        // the plugin's command.
        expect("arrakeen sietch 500 500", "in plugin Arrakeen: java.lang.IllegalStateException: Sietch audit failed");
        // Coordinates that are not integers get a message rather than an exception.
        expect("arrakeen sietch a b", "Integer x/z required");
    }
}
