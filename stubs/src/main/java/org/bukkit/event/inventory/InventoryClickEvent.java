// Stand-in for the Paper server API.
package org.bukkit.event.inventory;

import org.bukkit.entity.LivingEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

public class InventoryClickEvent extends Event {

    private final InventoryView view;
    private final int rawSlot;

    public InventoryClickEvent(InventoryView view, int rawSlot) {
        this.view = view;
        this.rawSlot = rawSlot;
    }

    public LivingEntity getWhoClicked() {
        return view.getPlayer();
    }

    public InventoryView getView() {
        return view;
    }

    public int getRawSlot() {
        return rawSlot;
    }

    /**
     * Stub works raw slots out itself: with a 27-slot top inventory, raw 54 gives player slot 0.
     */
    public ItemStack getCurrentItem() {
        int below = rawSlot - view.getTopInventory().getSize();
        if (below < 0) {
            return view.getTopInventory().getItem(rawSlot);
        }
        return view.getPlayer().getInventory().getItem(below < 27 ? below + 9 : below - 27);
    }
}
