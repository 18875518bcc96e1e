// Stand-in for the Paper server API.
package org.bukkit.inventory;

public class PlayerInventory extends Inventory {

    private ItemStack[] armor = new ItemStack[4];
    private ItemStack[] extra = new ItemStack[1];
    private int heldItemSlot;

    public PlayerInventory() {
        super(36, "Inventory");
    }

    public int getHeldItemSlot() {
        return heldItemSlot;
    }

    public void setHeldItemSlot(int slot) {
        heldItemSlot = slot;
    }

    public ItemStack getItemInMainHand() {
        // An empty hand gives null here, whereas Bukkit returns an air stack.
        return getItem(heldItemSlot);
    }

    public ItemStack getItemInOffHand() {
        return extra[0];
    }

    public void setArmorContents(ItemStack[] items) {
        armor = items.clone();
    }

    public ItemStack[] getExtraContents() {
        return extra.clone();
    }

    public void setExtraContents(ItemStack[] items) {
        extra = items.clone();
    }
}
