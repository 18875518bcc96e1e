// Stand-in for the Paper server API.
package org.bukkit.entity;

import org.bukkit.block.data.BlockData;

public class BlockDisplay extends Display {

    private BlockData block;

    public BlockDisplay() {
        super("block_display");
    }

    /**
     * The block is only stored, and no getter exists here, unlike Bukkit.
     */
    public void setBlock(BlockData block) {
        this.block = block;
    }
}
