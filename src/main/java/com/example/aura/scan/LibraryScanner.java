/*
 * Scans a cube of blocks around a centre point for bookshelves, chiseled bookshelves, enchanting
 * tables and looms, and turns their counts into a weighted, log-compressed score. scanLibrary
 * takes the radius and light options from the configuration and walks every block in the cube. It
 * keeps the four listed types that pass the optional sky-light test and touch air on a face, then
 * returns the score with per-type counts in a ScanResult. Unlike the garden scan, it applies
 * per-type weights but no variety amplifier or fixed downscale.
 */
package com.example.aura.scan;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Library influence scan: books/utility blocks with varied, log-compressed scoring.
 * Returns a score influencing the Library field.
 */
public class LibraryScanner {

    /**
     * Immutable result of one scan; scanLibrary passes in the map and set it filled during that
     * scan.
     */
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

    public enum CountRule { BASIC_TYPE_MATCH }

    private static final Set<Material> LIBRARY_BLOCKS = Set.of(
            Material.BOOKSHELF,
            Material.CHISELED_BOOKSHELF,
            Material.ENCHANTING_TABLE,
            Material.LOOM
    );

    /**
     * Per-type multipliers applied after log compression; a bookshelf's squared log term counts
     * 2.5 times a loom's.
     */
    private static final Map<Material, Double> WEIGHT = Map.of(
            Material.BOOKSHELF, 3.0,
            Material.CHISELED_BOOKSHELF, 2.0,
            Material.ENCHANTING_TABLE, 1.5,
            Material.LOOM, 1.2
    );

    public static ScanResult scanLibrary(World world, int centerX, int centerY, int centerZ, FileConfiguration config) {
        // The default 100 gives a 201-block edge and 8,120,601 block reads, with each matching
        // block adding up to six neighbour reads.
        int radius = config.getInt("nexus.scanRadiusEachDirection", 100);
        boolean scaleScoreByAreaFill = config.getBoolean("nexus.scaleScoreByAreaFill", true);
        boolean requireSky = config.getBoolean("nexus.requireSkyLightForCounts", false);
        int skyMin = config.getInt("nexus.skyLightMin", 15);
    boolean requireAdjacentAir = true;

        int minX = centerX - radius, maxX = centerX + radius;
        int minY = centerY - radius, maxY = centerY + radius;
        int minZ = centerZ - radius, maxZ = centerZ + radius;
        int totalPossibleBlocks = (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);

        Map<Material, Integer> counts = new HashMap<>();
        Set<Material> variety = new HashSet<>();
        int countableBlocks = 0;

        // Face neighbours only: a shelf buried in other blocks on every face is skipped, while one
        // exposed face is enough.
        int[][] adj = {{1,0,0}, {-1,0,0}, {0,1,0}, {0,-1,0}, {0,0,1}, {0,0,-1}};
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Block b = world.getBlockAt(x, y, z);
                    Material type = b.getType();
                    // Only the four listed types pass; air and everything else stop here before
                    // any light or neighbour lookup.
                    if (!LIBRARY_BLOCKS.contains(type)) continue;
                    if (requireSky) {
                        int light = b.getLightFromSky();
                        if (light < skyMin) continue;
                    }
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
            // Every scanned type has an entry in WEIGHT, so the 1.0 default is not reached from
            // this loop.
            double baseWeight = WEIGHT.getOrDefault(m, 1.0);
            double log = Math.log10(1 + c);
            // For 9 bookshelves and 1 loom: 3.0 × 1² = 3 plus 1.2 × log10(2)² ≈ 0.11, so
            // varietyScore ≈ 3.11 and the score before fill is log10(4.11) ≈ 0.61.
            varietyScore += baseWeight * (log * log);
        }
        double score = Math.log10(1.0 + varietyScore);
        // Fill divides by the full cube, so at the default radius those 10 blocks scale 0.61 by 10
        // / 8,120,601.
        if (scaleScoreByAreaFill && totalPossibleBlocks > 0) {
            double fill = (double) countableBlocks / totalPossibleBlocks;
            score *= fill;
        }
        return new ScanResult(score, totalPossibleBlocks, countableBlocks, counts, variety);
    }
}
