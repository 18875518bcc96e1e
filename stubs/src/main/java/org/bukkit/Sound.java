// Stand-in for the Paper server API.
package org.bukkit;

public enum Sound {
    ENTITY_FIREWORK_ROCKET_BLAST, ITEM_SHIELD_BLOCK, ENTITY_GENERIC_EXPLODE, ENTITY_ENDERMAN_TELEPORT
}
