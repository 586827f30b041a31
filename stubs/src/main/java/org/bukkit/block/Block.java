// Stand-in for the Paper API (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

public interface Block {
    Material getType();

    Block getRelative(BlockFace face);

    /** A new location at the block's corner. */
    Location getLocation();

    /** 15 with nothing but air above in the block's column, else 0. */
    byte getLightFromSky();
}
