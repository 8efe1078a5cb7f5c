/*
 * Drives the ArrakeenGrand installer plugin through console commands in a test server. It checks
 * the results through the log lines, world blocks and saved config. Each test starts a server on a
 * temporary folder, reads the world UUID and plan hash from the status line, and builds an exact
 * install command from them. The tests cover rejecting a patched plan at enable, argument and
 * world-binding refusals, a full build with verify and spawn re-anchoring, resuming from a saved
 * column, and a reissued install whose only step left is the final verify.
 */
package com.welvelio.arrakeengrand;

import static org.junit.jupiter.api.Assertions.*;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** The ArrakeenGrand installer in the stand-in server: its plan check and every console command. */
class ArrakeenGrandTest {
    /**
     * Folder the plugin is loaded from; the first test copies plugin.yml and the plan from here to
     * make a variant that must fail.
     */
    static final Path CLASSES = Path.of("classes");
    @TempDir Path dir;
    /**
     * Reassigned by every start call, so when a test starts a second server the AfterEach hook
     * stops the latest one.
     */
    StandInServer server;

    @AfterEach void stop() { server.stop(); }

    /**
     * Each server uses the same temporary dir, so a config file written there before start is what
     * the plugin reads.
     */
    JavaPlugin start(Path classes) throws Exception { server = new StandInServer(dir); JavaPlugin p = server.load(classes); server.start(); return p; }
    /**
     * Returns only what this one command printed: the log size is taken before dispatch and the
     * later lines are joined with newlines.
     */
    String run(String line) { int mark = server.lines().size(); server.console(line); return String.join("\n", server.lines().subList(mark, server.lines().size())); }
    /**
     * The whole output is the failure message, so a mismatch shows what the command actually
     * printed.
     */
    void expect(String line, String text) { String out = run(line); assertTrue(out.contains(text), out); }
    /**
     * Splitting the status line on spaces puts world=<uuid> at index 1 and plan=<sha> at index 2;
     * substring(6) and substring(5) strip those prefixes to give the exact arguments install
     * demands.
     */
    String install() { String[] s = run("arrakeengrand status").split(" "); return "arrakeengrand install " + s[1].substring(6) + " " + s[2].substring(5); }
    World world() { return server.getWorld("arrakis"); }
    /**
     * The mark is taken before the command, so only a completion line printed by this run
     * satisfies the wait.
     */
    void installToCompletion() throws Exception { int mark = server.lines().size(); server.console(install()); server.await(mark, "ARRAKEEN_GRAND_COMPLETE world=" + world().getUID() + " spawn=0,72,0"); }

    @Test void enableChecksThePlanStatusShowsItABadPlanDisables() throws Exception {
        start(CLASSES);
        // Splitting on both space and '=' gives STATUS, world, uuid, plan, sha, so index 4 is the
        // plan hash.
        String status = run("arrakeengrand status"), sha = status.split("[ =]")[4];
        assertEquals("ARRAKEEN_GRAND_STATUS world=" + world().getUID() + " plan=" + sha + " complete=false column=0 running=false", status);
        assertTrue(server.lines().contains("[INFO] [ArrakeenGrand] Grand Atreides build loaded; no automatic edits. Plan SHA256=" + sha));
        // Stopped here so the next start can load a fresh server from the copied folder.
        server.stop();
        Path copy = Files.createDirectories(dir.resolve("copy")); // the classes come from the class path
        Files.copy(CLASSES.resolve("plugin.yml"), copy.resolve("plugin.yml"));
        byte[] plan;
        // The plan is decompressed whole so one integer can be patched and the file written back
        // in gzip form.
        try (GZIPInputStream in = new GZIPInputStream(Files.newInputStream(CLASSES.resolve("grand-plan.bin.gz")))) { plan = in.readAllBytes(); }
        // putInt writes big-endian at this absolute offset and leaves every other byte of the plan
        // unchanged.
        ByteBuffer.wrap(plan).putInt(16 + 608 * 144 * 384, 41); // one arrival point fewer than the 42 required
        try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(copy.resolve("grand-plan.bin.gz")))) { out.write(plan); }
        // The plugin loads but must end up disabled, with the IOException logged at SEVERE.
        assertFalse(start(copy).isEnabled());
        assertTrue(server.lines().contains("[SEVERE] [ArrakeenGrand] Installer disabled: java.io.IOException: Missing arrival checks"));
    }

    @Test void installBuildsVerifiesRefusesAndARestartReanchorsSpawn() throws Exception {
        Files.createDirectories(dir.resolve("plugins/ArrakeenGrand"));
        // A config bound to a random UUID stands for a data folder left from another world, which
        // install must refuse.
        Files.writeString(dir.resolve("plugins/ArrakeenGrand/config.yml"), "world: " + UUID.randomUUID() + "\n");
        start(CLASSES);
        String install = install();
        // Appending one character makes the SHA inexact, which yields the usage line rather than
        // the mismatch error.
        expect(install + "0", "Use arrakeengrand install <exact Arrakis UUID> <exact plan SHA256>");
        expect(install, "World UUID mismatch; refusing reuse.");
        Files.delete(dir.resolve("plugins/ArrakeenGrand/config.yml"));
        // With the foreign binding deleted and the plugin restarted, the same command can go
        // ahead.
        server.restart("ArrakeenGrand");
        installToCompletion();
        expect("arrakeengrand status", "complete=true column=233472 running=false");
        assertEquals(Material.CHISELED_SANDSTONE, world().getType(0, 71, 0));
        expect("arrakeengrand verify", "ARRAKEEN_GRAND_VERIFY safeDestinations=42 spawn=0,72,0");
        // A second install after completion is refused instead of rebuilding.
        expect(install, "Already running or complete; refusing replay.");
        // Moving spawn away and restarting checks that enable puts spawn back at 0,72,0 without
        // touching blocks.
        world().setSpawnLocation(5, 64, 5, 0f);
        int mark = server.lines().size();
        server.restart("ArrakeenGrand");
        server.await(mark, "ARRAKEEN_GRAND_SPAWN_ANCHOR 0,72,0; no block edits");
        assertEquals(72, world().getSpawnLocation().getBlockY());
    }

    @Test void installReissuedAfterAFailedFinalVerifyOnlyVerifiesAgain() throws Exception {
        Files.createDirectories(dir.resolve("plugins/ArrakeenGrand"));
        // With the saved column already at the end, install has no columns left to place and goes
        // straight to the final verify, which fails on this world.
        Files.writeString(dir.resolve("plugins/ArrakeenGrand/config.yml"), "column: 233472\n"); // the last column was saved, verify then failed
        start(CLASSES);
        int mark = server.lines().size();
        server.console(install());
        // await returns the matching output, which must carry the saved column and the verify
        // exception.
        assertTrue(server.await(mark, "ARRAKEEN_GRAND_FAILED").contains("ARRAKEEN_GRAND_FAILED column=233472 java.lang.IllegalStateException: Blocked destination"));
        // Still AIR, so the reissued install placed nothing there.
        assertEquals(Material.AIR, world().getType(-486, 66, 200)); // first column past the plan's z extent
    }

    @Test void restartMidInstallResumesFromTheSavedColumn() throws Exception {
        start(CLASSES);
        server.console(install());
        // A mark of 0 searches the whole log, so the first progress line starting with 8 triggers
        // the restart partway through the build.
        server.await(0, "ARRAKEEN_GRAND_PROGRESS 8");
        server.restart("ArrakeenGrand");
        // The restart keeps the saved column and leaves no install task running.
        expect("arrakeengrand status", "complete=false column=8192 running=false");
        int mark = server.lines().size();
        installToCompletion();
        // A run that started again from column 0 would print progress counts from 8000 to 8999
        // followed by a slash once more; none may appear after the mark.
        assertTrue(server.lines().stream().skip(mark).noneMatch(l -> l.matches(".*PROGRESS 8\\d{3}/.*")));
    }
}
