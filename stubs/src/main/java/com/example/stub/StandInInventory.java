// Stand-in for the Paper server (stubs/): not a Minecraft server; it renders nothing.
package com.example.stub;

import java.util.HashMap;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/** A player's inventory (slot 0 is the main hand) or a menu made by createInventory. */
public class StandInInventory implements PlayerInventory {
    private final ItemStack[] slots;
    private final String title;

    public StandInInventory(int size, String title) {
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public String title() { return title; }

    @Override
    public int getSize() { return slots.length; }

    @Override
    public ItemStack getItem(int index) { return slots[index]; }

    @Override
    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType() == Material.AIR ? null : item;
    }

    @Override
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> leftover = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            ItemStack item = items[i];
            int left = item.getAmount();
            for (int s = 0; s < slots.length && left > 0; s++) {
                if (slots[s] != null && slots[s].isSimilar(item)) {
                    int moved = Math.min(left, item.getMaxStackSize() - slots[s].getAmount());
                    if (moved > 0) {
                        slots[s].setAmount(slots[s].getAmount() + moved);
                        left -= moved;
                    }
                }
            }
            for (int s = 0; s < slots.length && left > 0; s++) {
                if (slots[s] == null) {
                    int moved = Math.min(left, item.getMaxStackSize());
                    slots[s] = item.clone();
                    slots[s].setAmount(moved);
                    left -= moved;
                }
            }
            if (left > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(left);
                leftover.put(i, rest);
            }
        }
        return leftover;
    }

    @Override
    public ItemStack getItemInMainHand() {
        // In this stub the main hand is always slot 0, whereas Bukkit's PlayerInventory uses the
        // selected hotbar slot, which can be any of 0 to 8.
        return slots[0] != null ? slots[0] : new ItemStack(Material.AIR, 0);
    }

    @Override
    public void setItemInMainHand(ItemStack item) { setItem(0, item); }
}
