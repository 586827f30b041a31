// Stand-in for the Paper API (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.inventory;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Unlike Bukkit's ItemStack, equals is not overridden here, so only the same object compares
 * equal.
 */
public class ItemStack {
    private final Material type;
    private int amount;
    private Meta meta = new Meta(new HashMap<>());

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() { return type; }

    public int getAmount() { return amount; }

    public void setAmount(int amount) { this.amount = amount; }

    /**
     * Always 64 here; in Bukkit it depends on the material, such as 1 for swords.
     */
    public int getMaxStackSize() { return 64; }

    /** A copy: changes reach the item only through setItemMeta. */
    public ItemMeta getItemMeta() { return new Meta(new HashMap<>(meta.data)); }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = new Meta(new HashMap<>(((Meta) itemMeta).data));
        return true;
    }

    /** Same material and same meta; the amount may differ. */
    public boolean isSimilar(ItemStack other) {
        return other != null && type == other.type && meta.equals(other.meta);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.setItemMeta(meta);
        return copy;
    }

    @Override
    public String toString() {
        return type + " x" + amount + (meta.data.isEmpty() ? "" : " " + meta.data);
    }

    private record Meta(Map<String, Object> data) implements ItemMeta, PersistentDataContainer {
        @Override
        public PersistentDataContainer getPersistentDataContainer() { return this; }

        @Override
        public <T, Z> void set(NamespacedKey key, PersistentDataType<T, Z> type, Z value) { data.put(key.toString(), value); }

        @Override
        @SuppressWarnings("unchecked")
        public <T, Z> Z get(NamespacedKey key, PersistentDataType<T, Z> type) { return (Z) data.get(key.toString()); }
    }
}
