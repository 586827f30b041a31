// Stand-in for the Paper API (stubs/): written from the plugin's calls, not the real API.
package org.bukkit;

public enum Particle {
    HEART, FLAME, END_ROD, ENCHANTMENT_TABLE, VILLAGER_HAPPY, PORTAL, TOTEM
}
