/*
 * Reads a YAML file of named type definitions into memory and answers lookups either by type name
 * or by block material. load() first copies the bundled default file into the plugin data folder
 * when no copy exists, then turns each top-level section into a NexusTypeDefinition. Two maps are
 * rebuilt together on every load: byKey holds the definitions, and baseBlockToTypeKey points each
 * base material at its owning key, so getByBaseBlock resolves through both. Every lookup returns
 * null until load() has built the maps.
 */
package com.example.aura.game;

import com.example.aura.AuraPlugin;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Loads and owns nexus type definitions from nexus_types.yml.
 *
 * Each type is keyed by its name and contains:
 * - baseBlocks: material list (used to look up a type by block)
 * - scoring/recognition knobs
 * - countableBlocks: material -> weight map (optional)
 */
public class NexusTypeRegistry {

    /**
     * The name is used both for the bundled jar resource and for the copy in the data folder.
     */
    public static final String FILE_NAME = "nexus_types.yml";

    /**
     * Holds one parsed type. countableWeights is empty when the section has neither a
     * countableBlocks map nor a countableBlockList.
     */
    public static final class NexusTypeDefinition {
        public final String key; // normalized lowercase
        public final Set<Material> baseBlocks;
        public final boolean requireAdjacentAirForCounts;
        public final boolean requireSkyLightForCounts;
        public final int skyLightMin;
        public final boolean scaleScoreByAreaFill;
        public final double downscale;
        public final double varietyAmplifierMin;
        public final boolean varietyPrioritize;
        public final Map<Material, Double> countableWeights;

        public NexusTypeDefinition(
                String key,
                Set<Material> baseBlocks,
                boolean requireAdjacentAirForCounts,
                boolean requireSkyLightForCounts,
                int skyLightMin,
                boolean scaleScoreByAreaFill,
                double downscale,
                double varietyAmplifierMin,
                boolean varietyPrioritize,
                Map<Material, Double> countableWeights
        ) {
            this.key = key;
            this.baseBlocks = baseBlocks;
            this.requireAdjacentAirForCounts = requireAdjacentAirForCounts;
            this.requireSkyLightForCounts = requireSkyLightForCounts;
            this.skyLightMin = skyLightMin;
            this.scaleScoreByAreaFill = scaleScoreByAreaFill;
            this.downscale = downscale;
            this.varietyAmplifierMin = varietyAmplifierMin;
            this.varietyPrioritize = varietyPrioritize;
            this.countableWeights = countableWeights;
        }
    }

    private final AuraPlugin plugin;
    private final File file;
    /**
     * One configuration object serves every load(). If loading fails, the warning is logged and
     * parsing goes on with whatever this object already holds.
     */
    private final YamlConfiguration yaml;

    private final Map<String, NexusTypeDefinition> byKey = new HashMap<>();
    /**
     * Reverse index from a base material to its normalized type key. It is kept in step with byKey
     * by load().
     */
    private final Map<Material, String> baseBlockToTypeKey = new HashMap<>();

    public NexusTypeRegistry(AuraPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), FILE_NAME);
        this.yaml = new YamlConfiguration();
    }

    public void load() {
        ensureFileExistsWithDefaults();

        try {
            yaml.load(file);
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to load " + FILE_NAME + ": " + ex.getMessage());
        }

        // Both maps are emptied before rebuilding, so types or base blocks removed from the file
        // stop resolving after a reload.
        byKey.clear();
        baseBlockToTypeKey.clear();

        // Each top-level key in the yml is a type name.
        ConfigurationSection root = yaml.getConfigurationSection("");
        if (root == null) return;

        for (String typeKey : root.getKeys(false)) {
            ConfigurationSection sec = yaml.getConfigurationSection(typeKey);
            // A top-level entry whose value is a plain scalar rather than a section is skipped.
            if (sec == null) continue;

            String normKey = typeKey.trim().toLowerCase(Locale.ROOT);

            Set<Material> baseBlocks = parseMaterialSet(sec.getStringList("baseBlocks"));
            // A type with no recognizable base block is dropped entirely, so getByKey cannot find
            // it either.
            if (baseBlocks.isEmpty()) continue;

            // The longer key takes priority and the shorter one is a fallback. A section with only
            // requireAdjacentAir: false yields false, and a section with neither key yields true.
            boolean requireAdjacentAirForCounts = sec.getBoolean("requireAdjacentAirForCounts", sec.getBoolean("requireAdjacentAir", true));
            boolean requireSky = sec.getBoolean("requireSkyLightForCounts", false);
            int skyMin = sec.getInt("skyLightMin", 15);
            boolean scaleScoreByAreaFill = sec.getBoolean("scaleScoreByAreaFill", true);
            double downscale = sec.getDouble("downscale", 1.0);
            double varietyAmplifierMin = sec.getDouble("varietyAmplifierMin", 1.0);
            boolean varietyPrioritize = sec.getBoolean("varietyPrioritize", false);

            Map<Material, Double> countableWeights = new HashMap<>();
            ConfigurationSection weightsSec = sec.getConfigurationSection("countableBlocks");
            // The map form wins. The countableBlockList form is read only when no countableBlocks
            // section exists.
            if (weightsSec != null) {
                for (String matName : weightsSec.getKeys(false)) {
                    Material m = Material.matchMaterial(matName);
                    if (m == null) continue;
                    // A value that is not a number falls back to a weight of 1.0. For example,
                    // IRON_BLOCK: 2.5 gives a weight of 2.5.
                    double weight = weightsSec.getDouble(matName, 1.0);
                    countableWeights.put(m, weight);
                }
            } else {
                // Support list form: countableBlockList: [IRON_BLOCK, COPPER_BLOCK]
                List<String> mats = sec.getStringList("countableBlockList");
                for (String matName : mats) {
                    Material m = Material.matchMaterial(matName);
                    if (m == null) continue;
                    countableWeights.put(m, 1.0);
                }
            }

            NexusTypeDefinition def = new NexusTypeDefinition(
                    normKey,
                    baseBlocks,
                    requireAdjacentAirForCounts,
                    requireSky,
                    skyMin,
                    scaleScoreByAreaFill,
                    downscale,
                    varietyAmplifierMin,
                    varietyPrioritize,
                    countableWeights
            );

            // Names that differ only in case or surrounding spaces share one key. The section
            // processed later replaces the earlier one.
            byKey.put(normKey, def);
            // A material listed under several types maps to whichever of those types was processed
            // last.
            for (Material base : baseBlocks) {
                baseBlockToTypeKey.put(base, normKey);
            }
        }
    }

    private void ensureFileExistsWithDefaults() {
        // An existing file is never replaced by the bundled default.
        if (file.exists()) return;
        try {
            // We bundle a dedicated resource in the jar as nexus_types.yml.
            plugin.saveResource(FILE_NAME, false);
        } catch (IllegalArgumentException ignored) {
            // If missing in jar, just leave it.
        }
    }

    /**
     * Null entries and names that Material.matchMaterial does not recognize are skipped silently.
     * A null list yields an empty set.
     */
    private static Set<Material> parseMaterialSet(List<String> names) {
        Set<Material> out = new HashSet<>();
        if (names == null) return out;
        for (String n : names) {
            if (n == null) continue;
            Material m = Material.matchMaterial(n.trim());
            if (m == null) continue;
            out.add(m);
        }
        return out;
    }

    public NexusTypeDefinition getByKey(String key) {
        if (key == null) return null;
        // The key is normalized the same way as in load(), so " Forge " finds the type stored as
        // "forge".
        return byKey.get(key.trim().toLowerCase(Locale.ROOT));
    }

    public NexusTypeDefinition getByBaseBlock(Material base) {
        if (base == null) return null;
        String key = baseBlockToTypeKey.get(base);
        if (key == null) return null;
        return byKey.get(key);
    }

    public Collection<NexusTypeDefinition> getAll() {
        // The returned view is read-only and backed by byKey, so it reflects the definitions from
        // any later load().
        return Collections.unmodifiableCollection(byKey.values());
    }
}
