// Stand-in for the Paper server API.
package org.bukkit.scoreboard;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Objective {

    final Map<String, Integer> scores = new LinkedHashMap<>();
    private final String displayName;
    private DisplaySlot displaySlot;

    Objective(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public DisplaySlot getDisplaySlot() {
        return displaySlot;
    }

    public void setDisplaySlot(DisplaySlot displaySlot) {
        this.displaySlot = displaySlot;
    }

    /**
     * Stub never checks registration, where Bukkit throws IllegalStateException for an
     * unregistered objective.
     */
    public Score getScore(String entry) {
        return new Score(this, entry);
    }
}
