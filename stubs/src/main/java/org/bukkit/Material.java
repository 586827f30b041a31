// Stand-in for the Paper API (stubs/): written from the plugin's calls, not the real API.
package org.bukkit;

import java.util.Locale;

/** The materials the plugin and its resources name, and a few to build with. */
public enum Material {
    AIR, STONE, DIRT, GRASS_BLOCK, GLASS, OAK_PLANKS, GOLD_BLOCK, MOSS_BLOCK,
    BOOKSHELF, CHISELED_BOOKSHELF, ENCHANTING_TABLE, LOOM, LECTERN,
    OAK_LEAVES, BIRCH_LEAVES, AZALEA_LEAVES, FLOWERING_AZALEA_LEAVES,
    POPPY, DANDELION, BLUE_ORCHID, CORNFLOWER, SUNFLOWER, LILAC, ROSE_BUSH, TALL_GRASS, FERN,
    BLAZE_ROD, STICK, BOOK, ENCHANTED_BOOK, EXPERIENCE_BOTTLE, DIAMOND, EMERALD, GOLD_INGOT, APPLE;

    /** Ignores case, a "minecraft:" prefix and spaces (read as underscores); null when unknown. */
    public static Material matchMaterial(String name) {
        if (name == null) return null;
        String n = name.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", "_");
        if (n.startsWith("MINECRAFT:")) n = n.substring("MINECRAFT:".length());
        try {
            return valueOf(n);
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }
}
