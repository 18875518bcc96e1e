// Stand-in for the Paper server API.
package org.bukkit.inventory;

public enum EquipmentSlot {
    /**
     * Bukkit also has the armour slots, which are absent here.
     */
    HAND, OFF_HAND
}
