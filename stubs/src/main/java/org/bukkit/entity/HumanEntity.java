// Stand-in for the Paper API (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends InventoryHolder {
    String getName();

    UUID getUniqueId();

    @Override
    PlayerInventory getInventory();

    InventoryView openInventory(Inventory inventory);
}
