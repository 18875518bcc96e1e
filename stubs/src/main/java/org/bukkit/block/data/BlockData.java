// Stand-in for the Paper server API.
package org.bukkit.block.data;

import org.bukkit.Material;

public record BlockData(Material material) {
}
