package com.example.aura.listeners;

import com.example.aura.AuraPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/**
 * Simple generic loot menu for loot tiers. Opens a fixed-size 27-slot inventory titled by
 * tier and kind, and saves the items on close into the tier list in loot_data.yml.
 */
public class LootMenuListener implements Listener {

    private final AuraPlugin plugin;
    private final File lootFile;
    private final YamlConfiguration lootYaml;
    /** Set when the file exists but could not be read; it is then never overwritten. */
    private boolean lootLoadFailed;
    /**
     * Tier and kind travel only in the title, so onClose parses them back out of it; the format
     * here and the parsing there must stay in step.
     */
    private static final String TITLE_PREFIX = "Aura Loot Tier ";
    /**
     * Identity-based so only the exact inventory objects opened here count, never another
     * inventory that merely compares equal.
     */
    private final Set<Inventory> openMenus = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));

    public LootMenuListener(AuraPlugin plugin) {
        this.plugin = plugin;
        this.lootFile = new File(plugin.getDataFolder(), "loot_data.yml");
        this.lootYaml = new YamlConfiguration();
        // This instance loads and saves its own copy of the file, separate from the one
        // RewardManager reads.
        if (!lootFile.exists()) {
            try { plugin.saveResource("loot_data.yml", false); } catch (Exception ignored) {}
        }
        if (lootFile.exists()) {
            try { lootYaml.load(lootFile); } catch (Exception ex) { lootLoadFailed = true; }
        }
    }

    public void openLootMenu(Player player, int tier) {
        // Default to library menu if no kind provided
        String defaultKind = String.valueOf(plugin.getConfig().get("rewards.defaultKind", "library"));
        openLootMenu(player, tier, defaultKind);
    }

    public void openLootMenu(Player player, int tier, String kind) {
        int t = Math.max(0, Math.min(2, tier));
        String k = (kind == null) ? "library" : kind.trim().toLowerCase();
        Inventory inv = Bukkit.createInventory(player, 27, TITLE_PREFIX + t + " (" + k + ")");
        // Populate with any existing items (best-effort parse of config entries)
        String baseKey = k + ".loottables." + t;
        List<String> entries = lootYaml.getStringList(baseKey + ".itemsWithAmount");
        if (entries != null) {
            // Only the first 27 entries are shown, and closing the menu replaces the whole list
            // with the slot contents, so entries past 27 are not kept.
            for (int slot = 0; slot < Math.min(inv.getSize(), entries.size()); slot++) {
                String entry = entries.get(slot);
                ItemStack stack = parseEntry(entry);
                if (stack != null) inv.setItem(slot, stack);
            }
        }
        // Registered before opening so the close handler recognizes this inventory.
        openMenus.add(inv);
        player.openInventory(inv);
    }

    /**
     * Clicks are not cancelled: items may be moved freely, and the contents are read once on
     * close.
     */
    @EventHandler(ignoreCancelled = true)
    public void onClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        Inventory inv = event.getInventory();
        if (inv == null) return;
        if (!openMenus.contains(inv)) return;
        String title = event.getView().getTitle();
        if (title == null || !title.startsWith(TITLE_PREFIX)) return;
        // Allow default interactions; saving is handled on close
    }

    @EventHandler(ignoreCancelled = true)
    public void onClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;
        Player player = (Player) event.getPlayer();
        Inventory inv = event.getInventory();
        if (inv == null) return;
        // remove() both checks and unregisters, so each opened menu is saved at most once.
        if (!openMenus.remove(inv)) return;
        String title = event.getView().getTitle();
        if (title == null || !title.startsWith(TITLE_PREFIX)) return;

        // Parse tier from title
        String suffix = title.substring(TITLE_PREFIX.length()).trim();
        // suffix may be like: "1 (library)"
        String[] parts = suffix.split(" ");
        if (parts.length < 1) return;
        int tier;
        try { tier = Integer.parseInt(parts[0].trim()); } catch (Exception ex) { return; }
        tier = Math.max(0, Math.min(2, tier));

        // Parse kind from title if present: between parentheses
        String kind = extractKindFromTitle(title);
        if (kind == null || kind.isEmpty()) kind = "library";

        // Collect items into a list of MATERIAL:AMOUNT entries
        List<String> serialized = new ArrayList<>();
        for (int slot = 0; slot < inv.getSize(); slot++) {
            ItemStack stack = inv.getItem(slot);
            if (stack == null || stack.getType() == Material.AIR) continue;
            // Only material and amount are written, so names, enchantments and any SNBT payload
            // from the loaded entries are not kept. An empty menu saves an empty list.
            serialized.add(stack.getType().name() + ":" + stack.getAmount());
        }

        // Saving over a file that could not be read would lose every other table in it.
        if (lootLoadFailed) {
            player.sendMessage("Failed to save loot_data.yml: it could not be read, so it is not overwritten.");
            return;
        }

        // Save to loot_data.yml under <kind>.loottables.<tier>
        String baseKey = kind + ".loottables." + tier;
        lootYaml.set(baseKey + ".itemsWithAmount", serialized);
        try {
            lootYaml.save(lootFile);
        } catch (Exception ex) {
            player.sendMessage("Failed to save loot_data.yml: " + ex.getMessage());
            return;
        }

        player.sendMessage("Saved loot items for tier " + tier + " (" + kind + ") into loot_data.yml.");
    }

    private static String extractKindFromTitle(String title) {
        // format: "Aura Loot Tier N (kind)"
        int openParen = title.indexOf('(');
        // Takes the text between the first '(' and the next ')'; with no such pair the caller
        // falls back to "library".
        int closeParen = title.indexOf(')', openParen + 1);
        if (openParen >= 0 && closeParen > openParen) {
            return title.substring(openParen + 1, closeParen).trim().toLowerCase();
        }
        return null;
    }

    /**
     * Reads only MATERIAL:AMOUNT. A bad amount becomes 1, and an unknown material leaves the slot
     * empty.
     */
    private static ItemStack parseEntry(String entry) {
        if (entry == null) return null;
        String[] parts = entry.split(":");
        if (parts.length < 1) return null;
        Material m = Material.matchMaterial(parts[0].trim());
        if (m == null) return null;
        int amount = 1;
        if (parts.length >= 2) {
            try { amount = Integer.parseInt(parts[1].trim()); } catch (Exception ignored) {}
        }
        if (amount <= 0) amount = 1;
        return new ItemStack(m, amount);
    }
}
