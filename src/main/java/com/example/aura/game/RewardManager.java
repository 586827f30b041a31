/*
 * Gives a player one random item from a loot table chosen by kind and tier in loot_data.yml. The
 * constructor copies the bundled default file into the data folder if it is absent, then loads it
 * once; no shown method reloads it. tryLootTier clamps the tier, rolls against lootChance, picks
 * one entry uniformly, and parses it into an ItemStack. Any SNBT text in the entry is stored as a
 * raw string in the item's persistent data rather than applied to the item.
 */
package com.example.aura.game;

import com.example.aura.AuraPlugin;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

/**
 * Loot progression system.
 *
 * Config format:
 * - <kind>.loottables.<tier>.lootChance: double
 * - <kind>.loottables.<tier>.itemsWithAmount: list of "MATERIAL:AMOUNT|SNBT" or "MATERIAL:AMOUNT{SNBT}" entries
 */
public class RewardManager {

    private final AuraPlugin plugin;
    private final YamlConfiguration lootYaml;
    private final File lootFile;
    /**
     * Persistent-data key under which the unparsed SNBT text of an entry is attached to the item.
     */
    private final NamespacedKey lootSnbtKey;

    public RewardManager(AuraPlugin plugin) {
        this.plugin = plugin;
        this.lootSnbtKey = new NamespacedKey(plugin, "loot_snbt_raw");
        this.lootFile = new File(plugin.getDataFolder(), "loot_data.yml");
        this.lootYaml = new YamlConfiguration();
        if (!lootFile.exists()) {
            try {
                plugin.saveResource("loot_data.yml", false);
            } catch (Exception ignored) {
            }
        }
        // If neither the copy nor the load succeeds, lootYaml stays empty, every table has no
        // entries, and no roll gives an item.
        if (lootFile.exists()) {
            try {
                lootYaml.load(lootFile);
            } catch (Exception ex) {
                plugin.getLogger().warning("Failed to load loot_data.yml: " + ex.getMessage());
            }
        }
    }

    public void tryLootTier(Player player, int tier, double redeemedAura) {
        // Uses the "library" kind when the caller gives none.
        tryLootTier(player, tier, redeemedAura, "library");
    }

    /**
     * Attempt to roll loot for the provided tier and kind.
     *
     * Semantics:
     * - tier is clamped to 0..2.
     * - lootChance (default 1.0) is the probability that an item is given.
     * - one entry of itemsWithAmount is picked at random and added to the player's inventory.
     */
    public void tryLootTier(Player player, int tier, double redeemedAura, String kind) {
        // Tier 5 becomes 2 and tier -1 becomes 0.
        int t = Math.max(0, Math.min(2, tier));
        String k = (kind == null) ? "library" : kind.trim().toLowerCase(Locale.ROOT);

        String base = k + ".loottables." + t;
        double chance = lootYaml.getDouble(base + ".lootChance", 1.0);
        if (chance <= 0.0) return;
        // nextDouble returns a value in [0, 1). A chance of 0.25 gives an item about one roll in
        // four, and any chance of 1.0 or more always passes.
        if (ThreadLocalRandom.current().nextDouble() > chance) return;

        // Choose entry list
        List<String> entries = lootYaml.getStringList(base + ".itemsWithAmount");
        if (entries == null || entries.isEmpty()) return;

        String chosen = entries.get(ThreadLocalRandom.current().nextInt(entries.size()));
        ItemStack stack = parseEntryToStackWithNbtPayload(chosen);
        if (stack == null || stack.getType() == Material.AIR) return;

        player.getInventory().addItem(stack);
    }

    private ItemStack parseEntryToStackWithNbtPayload(String entry) {
        if (entry == null) return null;
        String trimmed = entry.trim();
        if (trimmed.isEmpty()) return null;

        // Preferred delimiter: | (keeps ':' free for the amount)
        String itemPart = trimmed;
        String snbtPart = null;
        // A pipe is checked before a brace. "DIAMOND_SWORD:1|{Damage:5}" splits into
        // "DIAMOND_SWORD:1" and "{Damage:5}", while "DIAMOND_SWORD:1{Damage:5}" keeps the brace at
        // the start of the SNBT part.
        int pipeIdx = trimmed.indexOf('|');
        if (pipeIdx >= 0) {
            itemPart = trimmed.substring(0, pipeIdx).trim();
            snbtPart = trimmed.substring(pipeIdx + 1).trim();
        } else {
            // Fallback: treat any '{' as start of SNBT payload
            int braceIdx = trimmed.indexOf('{');
            if (braceIdx >= 0) {
                itemPart = trimmed.substring(0, braceIdx).trim();
                snbtPart = trimmed.substring(braceIdx).trim();
            }
        }

        // Parse MATERIAL:AMOUNT
        String[] parts = itemPart.split(":");
        if (parts.length < 1) return null;
        Material m = Material.matchMaterial(parts[0].trim());
        if (m == null) return null;
        int amount = 1;
        if (parts.length >= 2) {
            try { amount = Integer.parseInt(parts[1].trim()); } catch (Exception ignored) {}
        }
        if (amount <= 0) amount = 1;

        ItemStack stack = new ItemStack(m, amount);
        if (snbtPart != null && !snbtPart.isEmpty()) {
            ItemMeta meta = stack.getItemMeta();
            // When the material has no item meta, the SNBT payload is dropped and the plain stack
            // is returned.
            if (meta != null) {
                meta.getPersistentDataContainer().set(lootSnbtKey, PersistentDataType.STRING, snbtPart);
                stack.setItemMeta(meta);
            }
        }
        return stack;
    }
}
