/*
 * Drives the QuakeCraft plugin end to end through a scripted StandInServer. Each test can write a
 * config.yml into a fresh temporary folder, then boots the server and feeds it console, player and
 * clock lines. It then checks the text the server prints. Everything printed by players, the
 * console, broadcasts and inspection lines lands in one shared byte buffer, which run clears
 * before each batch. Calls must come in order: start before run, and startGame builds a two-player
 * match on the ARENA map before the game checks. configText reads the saved file back to check
 * what the plugin stored on disk.
 */
package com.peldeto.quakecraft;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

class QuakeCraftPluginTest {

    /**
     * Smallest usable config: one map with one spawnpoint, which the start test expects to place a
     * player at 0.50 64.00 0.50 with yaw 0.0. countdown-seconds 1 makes the countdown 20 ticks, so
     * tick 25 always gets past it.
     */
    private static final String ARENA = "selected-map: arena\nmaps:\n  arena:\n    spawnpoints:\n    - world,0.5,64.0,0.5,0.0,0.0\ncountdown-seconds: 1\n";

    /**
     * JUnit supplies a new empty folder per test, so no config file or world state carries over
     * between tests.
     */
    @TempDir
    File directory;
    /**
     * One buffer per test instance; start hands it to every server it builds, so output keeps
     * flowing here even after start is called a second time.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandInServer server;

    /**
     * Location where the tests expect the plugin to keep its config, relative to the temporary
     * server folder.
     */
    private File config() {
        return new File(directory, "plugins/QuakeCraft/config.yml");
    }

    /**
     * With no settings, no file is written and the plugin is left to write its own defaults, which
     * the first test checks. Otherwise the lines are joined with newlines and written before the
     * server starts, creating the plugin folder first. A second call builds a new server on the
     * same folder, so an earlier config stays unless new settings overwrite it.
     */
    private void start(String... settings) throws Exception {
        if (settings.length > 0) {
            config().getParentFile().mkdirs();
            Files.writeString(config().toPath(), String.join("\n", settings));
        }
        // Autoflush is on, so each printed line is already in the buffer when run reads it.
        server = new StandInServer(directory, new PrintStream(output, true, StandardCharsets.UTF_8));
        server.load(getClass().getClassLoader());
    }

    /**
     * Puts alice and bob in a match in the given mode, with settings appended to ARENA. After the
     * countdown, alice stands at the origin facing +z (yaw 0) and bob 10 blocks along that line
     * facing back (yaw 180), so alice's shots run straight at bob.
     */
    private void startGame(String mode, String settings) throws Exception {
        start(ARENA + settings);
        run("join alice", "join bob", "/qc mode " + mode, "/qc start", "tick 25", "alice tp 0 64 0 0 0", "bob tp 0 64 10 180 0");
    }

    /**
     * Resets the buffer first, so the returned text holds only what these lines printed; lines run
     * strictly in the given order.
     */
    private String run(String... lines) {
        output.reset();
        for (String line : lines) {
            server.run(line);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    /**
     * Counts whole output lines containing the text, so a line that mentions it twice still counts
     * once.
     */
    private long count(String text, String part) {
        return text.lines().filter(line -> line.contains(part)).count();
    }

    private String configText() throws IOException {
        return Files.readString(config().toPath());
    }

    /**
     * Starting with no config must produce defaults such as kill-goal 6 and map sandstone. Both
     * the /quakecraft and /qc labels must reach the plugin's command, while a player's unrelated
     * command gets the generic unknown-command reply.
     */
    @Test
    void enableWritesConfigAndBothLabelsReachTheCommand() throws Exception {
        start();
        for (String key : new String[] {"kill-goal: 6", "trail-lifetime-ticks: 5", "selected-map: sandstone", "gun-game-levels: 6"}) {
            assertTrue(configText().contains(key), key);
        }
        String out = run("/quakecraft", "/qc nonsense", "join alice", "alice /foo");
        assertTrue(out.contains("[console] /qc gui, /qc start"), out);
        assertTrue(out.contains("[console] Unknown subcommand."), out);
        assertTrue(out.contains("[alice] Unknown command."), out);
    }

    @Test
    void guardedSubcommandsRefusePlayersWithoutPermission() throws Exception {
        start();
        run("join bob");
        // bob is never opped, so each of these twelve guarded subcommands must print its own
        // refusal, making the count exactly 12.
        String out = run("bob /qc gui", "bob /qc reload", "bob /qc debug", "bob /qc debuff bob", "bob /qc give", "bob /qc start", "bob /qc stop",
                "bob /qc mode", "bob /qc map", "bob /qc spawnpoint stone", "bob /qc spawnpoints", "bob /qc testshoot");
        assertEquals(12, count(out, "[bob] You do not have permission."), out);
    }

    @Test
    void giveHandsAMarkedRailgunAndRefusesBadTargets() throws Exception {
        start();
        // Console needs a target name and an unknown name is refused; the given railgun's lore
        // lists cooldown, range and hit radius.
        String out = run("join alice", "/qc give", "/qc give carl", "/qc give alice", "alice info");
        assertTrue(out.contains("[console] Console must use /qc give <player>."), out);
        assertTrue(out.contains("[console] Player not found."), out);
        assertTrue(out.contains("slot 0 GOLDEN_HOE x1 \"Rail Gun\" Cooldown: 1.0s / Range: 80 blocks / Hit radius: 0.75"), out);
        // A shot that hits nothing must print nothing at all.
        assertTrue(run("alice right").isEmpty());
    }

    /**
     * Stone at 0 65 5 on the shot's path must stop the first shot with no kill, yet still leave 4
     * trail display entities. Those are gone 5 ticks later, matching the default
     * trail-lifetime-ticks of 5. After the block is cleared and the 20-tick cooldown has passed,
     * one shot must kill both the zombie at z 4 and bob at z 10, which counts as a 2x multikill.
     */
    @Test
    void shotStopsAtAWallLeavesAPassingTrailAndGibsEveryoneOnTheLine() throws Exception {
        start();
        run("join alice", "join bob 0 64 10 180 0", "/qc give alice", "setblock 0 65 5 stone");
        String out = run("alice right", "entities");
        assertFalse(out.contains("gibbed"), out);
        assertEquals(4, count(out, "entity block_display"), out);
        assertEquals(0, count(run("tick 5", "entities"), "entity block_display"));
        out = run("setblock 0 65 5 air", "tick 20", "spawn zombie 0 64 4", "alice right", "entities");
        assertTrue(out.contains("[broadcast] bob was gibbed by alice"), out);
        assertTrue(out.contains("[broadcast] alice got a 2x multikill!"), out);
        assertFalse(out.contains("entity zombie"), out);
    }

    /**
     * The first shot starts the 1.0 s cooldown, which is 20 ticks. After 19 ticks a second shot
     * must not fire, so the zombie survives; one tick later it must fire.
     */
    @Test
    void shootCooldownHoldsUntilItsTicksPass() throws Exception {
        start();
        run("join alice", "/qc give alice", "alice right", "spawn zombie 0 64 4");
        assertTrue(run("tick 19", "alice right", "entities").contains("entity zombie"));
        assertFalse(run("tick 1", "alice right", "entities").contains("entity zombie"));
    }

    @Test
    void killRulesFollowTheConfig() throws Exception {
        // With multikill off and player kills off, only the zombie at z 5 may die. The one at z 8
        // remains, and bob at z 3 keeps his full 20.0 health.
        start("allow-multikill: false", "kill-players: false");
        run("join alice", "join bob 0 64 3", "/qc give alice", "spawn zombie 0 64 5", "spawn zombie 0 64 8");
        String out = run("alice right", "entities", "bob info");
        assertEquals(1, count(out, "entity zombie at 0.00 64.00 8.00"), out);
        assertEquals(1, count(out, "entity zombie"), out);
        assertTrue(out.contains("health 20.0"), out);
    }

    @Test
    void reloadAppliesEditedConfig() throws Exception {
        start();
        run("join alice", "/qc give alice", "spawn zombie 0 64 5");
        // kill-monsters is switched off on disk after startup, so the zombie surviving the shot
        // shows that /qc reload re-read the file.
        Files.writeString(config().toPath(), configText().replace("kill-monsters: true", "kill-monsters: false"));
        String out = run("/qc reload", "alice right", "entities");
        assertTrue(out.contains("[console] QuakeCraft config reloaded."), out);
        assertTrue(out.contains("entity zombie"), out);
    }

    /**
     * A left-click pushes the player along the view direction with horizontal speed 2.2. At yaw 0,
     * Location.getDirection gives x = -cos(0)·sin(0), a negative zero printed as -0.00, and z
     * 2.20; at yaw 90 it gives x -2.20. After 39 ticks the velocity must still be the old one; at
     * tick 40 the new push applies, so the dash cooldown is 40 ticks.
     */
    @Test
    void dashPushesAlongTheLookAndHoldsItsCooldown() throws Exception {
        start();
        run("join alice", "/qc give alice");
        assertTrue(run("alice left", "alice info").contains("velocity -0.00 0.18 2.20"));
        assertTrue(run("alice tp 0 64 0 90 0", "tick 39", "alice left", "alice info").contains("velocity -0.00 0.18 2.20"));
        assertTrue(run("tick 1", "alice left", "alice info").contains("velocity -2.20 0.18 0.00"));
    }

    @Test
    void actionBarShowsTheCooldown() throws Exception {
        start();
        run("join alice", "/qc give alice");
        assertTrue(run("tick 2", "alice info").contains("action bar Railgun ready"));
        // Two ticks after a shot, the action bar must still read 1.0s instead of ready.
        assertTrue(run("alice right", "tick 2", "alice info").contains("action bar Railgun 1.0s"));
    }

    /**
     * The console is refused; an opped player's forced shot must kill the zombie at z 5 without
     * any click.
     */
    @Test
    void testShotShootsForPlayersOnly() throws Exception {
        start();
        run("join alice", "spawn zombie 0 64 5");
        assertTrue(run("/qc testshoot").contains("[console] Only players can test shoot."));
        String out = run("op alice", "alice /qc testshoot", "entities");
        assertTrue(out.contains("[alice] Forced a test shot."), out);
        assertFalse(out.contains("entity zombie"), out);
    }

    @Test
    void placedSpawnpointBlockStoresASpawnForItsMap() throws Exception {
        start();
        run("join alice 3 64 4 90 0", "op alice");
        // The console cannot receive the item, golden_hoe and nothing each count as not placeable,
        // and a bare command prints its usage.
        String out = run("/qc spawnpoint stone", "alice /qc spawnpoint golden_hoe", "alice /qc spawnpoint nothing", "alice /qc spawnpoint");
        assertTrue(out.contains("[console] Only players can receive spawnpoint blocks."), out);
        assertEquals(2, count(out, "That is not a placeable block."), out);
        assertTrue(out.contains("[alice] Use /qc spawnpoint <block>"), out);
        // alice stands at 3 64 4 with yaw 90 and places on 3 63 4. The saved spawn is therefore
        // the centre of the block above, 3.5,64.0,4.5, with her yaw 90.0, and map desert becomes
        // the selected map.
        out = run("alice /qc spawnpoint desert", "alice info", "alice place 3 63 4");
        assertTrue(out.contains("slot 0 SANDSTONE x1 \"QuakeCraft Spawnpoint: desert\""), out);
        assertTrue(out.contains("[alice] Added QuakeCraft spawnpoint to map desert at 3, 64, 4."), out);
        assertTrue(configText().contains("selected-map: desert"));
        assertTrue(configText().contains("- world,3.5,64.0,4.5,90.0,0.0"));
    }

    @Test
    void spawnpointsAreListedAndRemovedById() throws Exception {
        start(ARENA);
        assertTrue(run("/qc spawnpoints").contains("[console] #1 world 0, 64, 0"));
        // IDs count from 1 in list order, and ARENA holds only #1. So remove 2 is unknown, x is
        // not a number, and a bare remove or an unknown action prints usage.
        String out = run("/qc spawnpoints remove 2", "/qc spawnpoints remove x", "/qc spawnpoints remove", "/qc spawnpoints foo");
        assertTrue(out.contains("No spawnpoint with that ID."), out);
        assertTrue(out.contains("Spawnpoint ID must be a number."), out);
        assertTrue(out.contains("Use /qc spawnpoints remove <id>."), out);
        assertTrue(out.contains("Use /qc spawnpoints list or /qc spawnpoints remove <id>."), out);
        out = run("/qc spawnpoints remove 1", "/qc spawnpoints list");
        assertTrue(out.contains("Removed spawnpoint #1."), out);
        assertTrue(out.contains("No QuakeCraft spawnpoints set for map arena."), out);
    }

    @Test
    void mapsAreListedAndSelected() throws Exception {
        start(ARENA);
        // Selecting a map normalises its name, so Other-Map is saved as other_map even though no
        // such map exists yet.
        String out = run("/qc map", "/qc map Other-Map");
        assertTrue(out.contains("Selected map: arena") && out.contains("Saved maps: arena"), out);
        assertTrue(out.contains("Selected QuakeCraft map other_map."), out);
        assertTrue(configText().contains("selected-map: other_map"));
    }

    @Test
    void modeIsShownAndStoredAsDefault() throws Exception {
        start();
        // With no default-game-mode set the mode is Normal; the hyphenated gun-game is accepted
        // and saved as GUN_GAME.
        String out = run("/qc mode", "/qc mode gun-game");
        assertTrue(out.contains("Current mode: Normal."), out);
        assertTrue(out.contains("QuakeCraft mode set to Gun Game."), out);
        assertTrue(configText().contains("default-game-mode: GUN_GAME"));
    }

    @Test
    void startCountsDownAndEquipsPlayersUntilTheServerStops() throws Exception {
        start();
        // The default map sandstone has no spawnpoint, so the start is refused before players are
        // even checked.
        assertTrue(run("/qc start").contains("Set at least one spawnpoint for map sandstone first"));
        start(ARENA);
        assertTrue(run("/qc start").contains("No players are online."));
        // A second start during the countdown is refused. After tick 25, alice sits at ARENA's
        // spawn in adventure mode with a railgun and a sidebar, and stopping the server must put
        // her back in survival.
        String out = run("join alice 5 64 5", "/qc start", "/qc start", "tick 25", "alice info");
        assertTrue(out.contains("A QuakeCraft game is already running or counting down."), out);
        assertTrue(out.contains("[broadcast] QuakeCraft starts in 1...") && out.contains("[alice] title: 1 | Get ready"), out);
        assertTrue(out.contains("[broadcast] QuakeCraft has started in Normal mode!"), out);
        assertTrue(out.contains("alice: at 0.50 64.00 0.50 yaw 0.0 pitch 0.0, velocity 0.00 0.00 0.00, health 20.0, ADVENTURE"), out);
        assertTrue(out.contains("slot 0 GOLDEN_HOE x1 \"Rail Gun\""), out);
        assertTrue(out.contains("sidebar QuakeCraft | Goal: 6 1000 | alice 0"), out);
        server.stop();
        assertTrue(run("alice info").contains("SURVIVAL"));
    }

    /**
     * kill-goal 2 and one tick of spawn invincibility; tick 30 gets past the countdown and the
     * protection, and the first kill scores 1/2.
     */
    @Test
    void normalGameIsWonAtTheKillGoal() throws Exception {
        startGame("normal", "kill-goal: 2\nspawn-invincibility-ticks: 1");
        String out = run("tick 30", "alice right", "alice info");
        assertTrue(out.contains("[broadcast] alice shot bob (1/2)"), out);
        assertTrue(out.contains("| alice 1 | bob 0"), out);
        // bob is moved back onto the firing line and the 20-tick cooldown is waited out, so the
        // second kill reaches the goal, ends the game and restores survival.
        out = run("tick 20", "bob tp 0 64 10", "alice right", "alice info");
        assertTrue(out.contains("[broadcast] alice wins QuakeCraft!"), out);
        assertTrue(out.contains("[broadcast] QuakeCraft game ended."), out);
        assertTrue(out.contains("SURVIVAL"), out);
    }

    @Test
    void randomGameGivesRandomGuns() throws Exception {
        startGame("random", "");
        // (?s) lets the pattern match across the many lines printed by info.
        assertTrue(run("alice info").matches("(?s).*GOLDEN_HOE x1 \"(Random|Heavy|Hair Trigger) Railgun\".*"));
    }

    /**
     * With gun-game-levels 2, one kill moves alice to level 2 and the next to the final golden
     * sword. At that level she must also see the melee reminder, and a melee hit on bob then wins
     * and ends the game.
     */
    @Test
    void gunGameLevelsUpToTheGoldenMeleeWin() throws Exception {
        startGame("gun_game", "gun-game-levels: 2\nspawn-invincibility-ticks: 1");
        String out = run("tick 30", "bob tp 0 64.6 10", "alice right", "alice info");
        assertTrue(out.contains("[broadcast] alice advanced to gun level 2."), out);
        assertTrue(out.contains("\"Gun Game L2\""), out);
        out = run("tick 100", "bob tp 0 64.6 10", "alice right", "alice info", "op alice", "alice /qc testshoot");
        assertTrue(out.contains("[broadcast] alice reached the final golden melee weapon!"), out);
        assertTrue(out.contains("slot 0 GOLDEN_SWORD x1 \"Golden Gun (Melee)\""), out);
        assertTrue(out.contains("[alice] Final level: melee someone with the golden weapon to win!"), out);
        out = run("tick 2", "alice hit bob");
        assertTrue(out.contains("[broadcast] alice landed the golden melee kill and wins!"), out);
        assertTrue(out.contains("[broadcast] QuakeCraft game ended."), out);
    }

    /**
     * Stopping a running game restores survival and clears inventory and sidebar; with no game
     * running, /qc stop must leave a given railgun in place.
     */
    @Test
    void stopEndsTheGameAndRestoresPlayers() throws Exception {
        startGame("normal", "");
        String out = run("/qc stop", "alice info");
        assertTrue(out.contains("[broadcast] QuakeCraft game ended."), out);
        assertTrue(out.contains("SURVIVAL"), out);
        assertFalse(out.contains("alice: slot") || out.contains("sidebar"), out);
        assertTrue(run("/qc give alice", "/qc stop", "alice info").contains("alice: slot 0 GOLDEN_HOE"));
    }

    @Test
    void spawnProtectionSneakAndFallAreCancelledInAGame() throws Exception {
        startGame("normal", "");
        // Right after the start, alice's shot must not kill bob, and neither bob's hit nor alice's
        // fall may hurt, so both stay at 20.0. Sneaking is cancelled too.
        String out = run("alice right", "bob hit alice", "alice fall", "alice sneak", "alice info", "bob info");
        assertFalse(out.contains("shot bob"), out);
        assertEquals(2, count(out, "health 20.0"), out);
        assertFalse(out.contains("sneaking"), out);
        // 30 ticks later the protection is over and one hit takes exactly 1.0 health.
        assertTrue(run("tick 30", "bob hit alice", "alice info").contains("health 19.0"));
    }

    @Test
    void debuffWeakensTheRegivenRailgun() throws Exception {
        start();
        run("join alice");
        // Level 2 hands over a fresh, weaker railgun: cooldown 1.0s to 1.7s, range 80 to 61,
        // radius 0.75 to 0.57. A bad level, a missing player and an unknown player each get their
        // own message.
        String out = run("/qc debuff alice 2", "alice info", "/qc debuff alice x", "/qc debuff", "/qc debuff carl");
        assertTrue(out.contains("Set QuakeCraft debuff for alice to 2."), out);
        assertTrue(out.contains("\"Rail Gun -2\" Cooldown: 1.7s / Range: 61 blocks / Hit radius: 0.57"), out);
        assertTrue(out.contains("Debuff level must be a number or clear."), out);
        assertTrue(out.contains("Use /qc debuff <player> [level|clear]."), out);
        assertTrue(out.contains("Player not found."), out);
        // clear gives back the standard railgun with its 1.0s cooldown.
        assertTrue(run("/qc debuff alice clear", "alice info").contains("\"Rail Gun\" Cooldown: 1.0s"));
    }

    @Test
    void adminMenuSlotsRunTheirActions() throws Exception {
        // An empty beach map is added so the map button has a second map to switch to.
        start(ARENA.replace("maps:\n", "maps:\n  beach: {}\n"));
        run("join alice 2 64 2", "/qc debuff alice 1");
        assertTrue(run("/qc gui").contains("[console] Only players can open the GUI."));
        String out = run("op alice", "alice /qc gui");
        // The menu title lists its slots: 10 start, 12 stop, 14 mode, 16 list spawnpoints.
        assertTrue(out.contains("[alice] opened QuakeCraft: 10 Start Game; 12 Stop Game; 14 Mode: Normal; 16 List Spawnpoints;"), out);
        out = run("alice click 16", "alice click 14", "alice click 30", "alice click 32", "/qc give alice", "alice info");
        assertTrue(out.contains("[alice] #1 world 0, 64, 0"), out);
        assertTrue(out.contains("[alice] Game mode set to Random Guns."), out);
        assertTrue(out.contains("slot 1 SANDSTONE x1 \"QuakeCraft Spawnpoint: sandstone\""), out);
        assertTrue(out.contains("slot 2 GOLDEN_HOE x1 \"Rail Gun\""), out);
        // Slot 28 removes the spawnpoint nearest alice at 2 64 2, which is #1 at 0 64 0, and slot
        // 24 selects beach.
        out = run("alice click 10", "tick 25", "alice click 12", "alice click 28", "alice click 24");
        assertTrue(out.contains("QuakeCraft has started in Random Guns mode!") && out.contains("QuakeCraft game ended."), out);
        assertTrue(out.contains("[alice] Removed nearest spawnpoint (#1)."), out);
        assertTrue(out.contains("[alice] Selected map beach."), out);
        run(Collections.nCopies(11, "/qc give alice").toArray(String[]::new));
        assertTrue(run("alice click 37").isEmpty());
    }

    /**
     * With debug on, each interaction prints hand, action and cancelled flag to the player; the
     * second /qc debug turns it off again.
     */
    @Test
    void debugTogglesInteractionLines() throws Exception {
        start();
        run("join alice", "/qc give alice");
        String out = run("/qc debug", "alice right");
        assertTrue(out.contains("QuakeCraft interaction debug is now enabled."), out);
        assertTrue(out.contains("[alice] [QC debug] HAND RIGHT_CLICK_AIR cancelled=false"), out);
        assertFalse(run("/qc debug", "alice left").contains("[QC debug]"));
    }

    @Test
    void quitClearsTheQuitterAndUpdatesTheSidebar() throws Exception {
        startGame("normal", "spawn-invincibility-ticks: 1");
        // The teleports swap sides, so bob now fires at alice.
        run("tick 30", "alice tp 0 64 10 180 0", "bob tp 0 64 0 0 0", "bob right");
        // After bob quits, the sidebar must show both players at 0, and a rejoined bob must be in
        // survival with an empty inventory.
        String out = run("bob quit", "alice info", "join bob", "bob info");
        assertTrue(out.contains("| alice 0 | bob 0"), out);
        assertTrue(out.contains("bob: at") && out.contains("SURVIVAL"), out);
        assertFalse(out.contains("bob: slot"), out);
        // Outside a game, quitting must keep the railgun.
        assertTrue(run("/qc give bob", "bob quit", "join bob", "bob info").contains("bob: slot 0 GOLDEN_HOE"));
    }

    /**
     * Expected order per argument: subcommands in a fixed order, modes, saved maps plus list,
     * spawnpoint actions, online names, and debuff levels 1 to 3 plus clear.
     */
    @Test
    void tabCompletesSubcommandsAndTheirArguments() throws Exception {
        start(ARENA);
        run("join alice", "join bob");
        String out = run("alice tab /qc ", "alice tab /qc mode ", "alice tab /qc map ", "alice tab /qc spawnpoints ", "alice tab /qc give ", "alice tab /qc debuff bob ");
        assertTrue(out.contains("completions: gui, give, reload, testshoot, debug, spawnpoint, spawnpoints, start, stop, mode, map, debuff"), out);
        assertTrue(out.contains("completions: normal, random, gun_game"), out);
        assertTrue(out.contains("completions: arena, list"), out);
        assertTrue(out.contains("completions: list, remove"), out);
        assertTrue(out.contains("completions: alice, bob"), out);
        assertTrue(out.contains("completions: 1, 2, 3, clear"), out);
    }
}
