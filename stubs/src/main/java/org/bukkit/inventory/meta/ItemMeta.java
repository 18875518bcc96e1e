// Stand-in for the Paper server API.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.persistence.PersistentDataContainer;

public class ItemMeta {

    private final PersistentDataContainer persistentData = new PersistentDataContainer();
    private String displayName = "";
    private List<String> lore = new ArrayList<>();
    private boolean unbreakable;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public List<String> getLore() {
        // The live list is returned and is never null, whereas Bukkit gives a copy, or null when
        // there is no lore.
        return lore;
    }

    public void setLore(List<String> lore) {
        this.lore = new ArrayList<>(lore);
    }

    public void setUnbreakable(boolean unbreakable) {
        this.unbreakable = unbreakable;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return persistentData;
    }
}
