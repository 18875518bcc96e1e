// Stand-in for the Paper server API.
package org.bukkit.scoreboard;

public enum DisplaySlot {
    /**
     * Bukkit has further slots, which are absent here.
     */
    SIDEBAR
}
