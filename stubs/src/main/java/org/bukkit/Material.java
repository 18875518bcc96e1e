// Stand-in for the Paper server API.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

public enum Material {
    AIR(true), STONE(true), SANDSTONE(true), GRASS_BLOCK(true), LIGHT_GRAY_STAINED_GLASS(true), LIME_CONCRETE(true),
    RED_CONCRETE(true), COMPARATOR(true), BARRIER(true), GOLDEN_HOE(false), GOLDEN_SWORD(false), MAP(false), MILK_BUCKET(false);

    private final boolean block;

    Material(boolean block) {
        this.block = block;
    }

    public boolean isBlock() {
        return block;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public BlockData createBlockData() {
        return new BlockData(this);
    }

    /**
     * Unlike Bukkit, this stub does not strip a minecraft: prefix or other non-word characters
     * before lookup.
     */
    public static Material matchMaterial(String name) {
        try {
            return valueOf(name.toUpperCase(Locale.ROOT).replaceAll("\\s+", "_"));
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }
}
