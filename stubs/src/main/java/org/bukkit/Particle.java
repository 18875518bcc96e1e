// Stand-in for the Paper server API.
package org.bukkit;

public enum Particle {
    ENCHANT, END_ROD, WHITE_SMOKE
}
