// Stand-in for the Paper API (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    /** Never null: an empty hand holds AIR. */
    ItemStack getItemInMainHand();

    void setItemInMainHand(ItemStack item);
}
