// Stand-in for the Paper API (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD
}
