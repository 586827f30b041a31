/*
 * Scores a cube of blocks around a centre point against a nexus type definition. The definition
 * supplies the countable materials with their weights and every filter and scaling option; only
 * the scan radius comes from the configuration. scan walks the cube and keeps blocks whose type is
 * a key of the weight map and that pass the optional sky-light and face-air tests. It sums
 * weighted squared log counts, optionally amplifies that sum by the number of distinct types,
 * log-compresses it, then applies the definition's downscale and optional area fill.
 */
package com.example.aura.scan;

import com.example.aura.game.NexusTypeRegistry;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * General-purpose scanner driven by a NexusTypeDefinition, with optional type-specific filters.
 */
public final class NexusScanner {

    public static final class ScanResult {
        public final double score;
        public final int totalPossibleBlocks;
        public final int countableBlocks;
        public final Map<Material, Integer> countsByType;
        public final Set<Material> varietyTypes;
        public ScanResult(double score, int totalPossibleBlocks, int countableBlocks,
                          Map<Material, Integer> countsByType, Set<Material> varietyTypes) {
            this.score = score;
            this.totalPossibleBlocks = totalPossibleBlocks;
            this.countableBlocks = countableBlocks;
            this.countsByType = countsByType;
            this.varietyTypes = varietyTypes;
        }
    }

    /**
     * No instances; all work happens in the static scan method.
     */
    private NexusScanner() {}

    public static ScanResult scan(World world, int centerX, int centerY, int centerZ,
                                  NexusTypeRegistry.NexusTypeDefinition def,
                                  FileConfiguration config) {
        // The default 100 gives 201³ = 8,120,601 block reads before any neighbour checks.
        int radius = config.getInt("nexus.scanRadiusEachDirection", 100);
    // Preset-only: use def.scaleScoreByAreaFill directly
    boolean scaleScoreByAreaFill = def.scaleScoreByAreaFill;

        // Preset-only constraints: prefer def values
        boolean requireSky = def.requireSkyLightForCounts;
        int skyMin = def.skyLightMin;
        // These come from def, so the configuration's light settings have no effect on this scan.
        boolean requireAdjacentAir = def.requireAdjacentAirForCounts;

        int minX = centerX - radius, maxX = centerX + radius;
        int minY = centerY - radius, maxY = centerY + radius;
        int minZ = centerZ - radius, maxZ = centerZ + radius;
        int totalPossibleBlocks = (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);

        Map<Material, Double> weights = def.countableWeights;
        // A missing or empty weight map means nothing can count, so this returns a zero score with
        // empty counts before reading any block; totalPossibleBlocks is still reported.
        if (weights == null || weights.isEmpty()) {
            return new ScanResult(0.0, totalPossibleBlocks, 0, Map.of(), Set.of());
        }

        Map<Material, Integer> counts = new HashMap<>();
        Set<Material> variety = new HashSet<>();
        int countableBlocks = 0;

        int[][] adj = {{1,0,0}, {-1,0,0}, {0,1,0}, {0,-1,0}, {0,0,1}, {0,0,-1}};
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Block b = world.getBlockAt(x, y, z);
                    Material type = b.getType();
                    // The weight map's keys are the countable set: a type not listed is never
                    // counted, and the mapped value is its weight.
                    if (!weights.containsKey(type)) continue;
                    if (requireSky) {
                        int light = b.getLightFromSky();
                        if (light < skyMin) continue;
                    }
                    // Unlike the garden and library scans, the definition can turn this face-air
                    // check off.
                    if (requireAdjacentAir) {
                        boolean hasAirNeighbor = false;
                        for (int[] d : adj) {
                            Block n = world.getBlockAt(x + d[0], y + d[1], z + d[2]);
                            if (n.getType() == Material.AIR) { hasAirNeighbor = true; break; }
                        }
                        if (!hasAirNeighbor) continue;
                    }
                    countableBlocks++;
                    counts.merge(type, 1, Integer::sum);
                    variety.add(type);
                }
            }
        }

        double varietyScore = 0.0;
        for (Material m : variety) {
            int c = counts.getOrDefault(m, 0);
            if (c <= 0) continue;
            double baseWeight = weights.getOrDefault(m, 1.0);
            double log = Math.log10(1 + c);
            double contribution = baseWeight * (log * log);
            varietyScore += contribution;
        }

    // Variety prioritization (preset-only)
    if (def.varietyPrioritize) {
            double distinct = Math.max(1.0, variety.size());
            // amp is the minimum (floored at 1) times log10(1 + distinct types), so it can also
            // shrink the sum: one type with a minimum of 1 gives log10(2) ≈ 0.30, while three
            // types with a minimum of 2 give 2 × log10(4) ≈ 1.20.
            double amp = Math.max(1.0, def.varietyAmplifierMin) * Math.log10(1.0 + distinct);
            varietyScore *= amp;
        }

        double score = Math.log10(1.0 + varietyScore);
        // The downscale and the fill factor are both plain multipliers, so their order does not
        // change the result.
        score *= def.downscale;

        // Fill uses countableBlocks over the whole cube, so at the default radius even a few
        // hundred matches leave only a tiny fraction of the unfilled score.
        if (scaleScoreByAreaFill && totalPossibleBlocks > 0) {
            double fill = (double) countableBlocks / totalPossibleBlocks;
            score *= fill;
        }

        return new ScanResult(score, totalPossibleBlocks, countableBlocks, counts, variety);
    }
}
