// Stand-in for the Paper server API.
package org.bukkit;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public final class Bukkit {

    public static PrintStream out = System.out;
    public static List<Player> players = new ArrayList<>();
    public static List<World> worlds = new ArrayList<>();
    public static PluginManager pluginManager = new PluginManager();
    public static BukkitScheduler scheduler = new BukkitScheduler();
    public static ScoreboardManager scoreboardManager = new ScoreboardManager();

    private Bukkit() {
    }

    public static PluginManager getPluginManager() {
        return pluginManager;
    }

    public static BukkitScheduler getScheduler() {
        return scheduler;
    }

    public static ScoreboardManager getScoreboardManager() {
        return scoreboardManager;
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return Collections.unmodifiableList(players);
    }

    /**
     * Prints only to the shared stream with colours stripped, unlike Bukkit, which sends the
     * message to every online player.
     */
    public static void broadcastMessage(String message) {
        out.println("[broadcast] " + ChatColor.stripColor(message));
    }

    public static World getWorld(String name) {
        for (World world : worlds) {
            if (world.getName().equals(name)) {
                return world;
            }
        }
        return null;
    }

    public static Player getPlayerExact(String name) {
        for (Player player : players) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    /**
     * The owner argument is ignored in this stub, unlike Bukkit, where it becomes the inventory's
     * holder.
     */
    public static Inventory createInventory(Object owner, int size, String title) {
        return new Inventory(size, title);
    }
}
