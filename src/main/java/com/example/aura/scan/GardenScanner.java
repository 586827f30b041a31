/*
 * Scans the cube of blocks around a centre point and scores the plant-like blocks in it, favouring
 * many different kinds over many of one kind. The static set of countable materials is built once
 * from material names. scanGarden reads the radius and light options from the configuration and
 * walks every block in the cube, keeping those in the set that pass the optional sky-light test
 * and touch air on a face. It then folds the per-type counts into a log-compressed,
 * variety-amplified score and returns it with the raw tallies in a ScanResult.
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
 * Garden influence scan: counts leaves and flowering plants in a wide area, prioritizing variety.
 * Returns a score influencing the Garden field.
 */
public class GardenScanner {

    /**
     * Immutable holder for one scan: the final score, the number of blocks in the cube, how many
     * blocks passed every filter, and per-type tallies; scanGarden passes in the map and set it
     * filled during the scan.
     */
    public static final class ScanResult {
        public final double score;
        public final int totalPossibleBlocks;
        public final int countableBlocks;
        // Counts per countable type
        public final Map<Material, Integer> countsByType;
        /**
         * In scanGarden this holds exactly the keys of countsByType, since both are updated
         * together for each counted block.
         */
        public final Set<Material> varietyTypes;
        public ScanResult(double score, int totalPossibleBlocks, int countableBlocks, Map<Material, Integer> countsByType, Set<Material> varietyTypes) {
            this.score = score;
            this.totalPossibleBlocks = totalPossibleBlocks;
            this.countableBlocks = countableBlocks;
            this.countsByType = countsByType;
            this.varietyTypes = varietyTypes;
        }
    }

    // Approx list of countable plant-like materials
    private static final Set<Material> GARDEN_PLANTS = new HashSet<>();
    static {
        // Built once, by name matching on every Material. Any name containing one of these
        // substrings counts, e.g. every name with "GRASS", except ground and building blocks named
        // after a plant (GRASS_BLOCK, mushroom blocks and stems, bamboo planks and the like).
        for (Material m : Material.values()) {
            String name = m.name();
            // The exclusion test runs before any inclusion test, so when a name matches both,
            // exclusion wins.
            if (name.endsWith("_BLOCK") || name.endsWith("_STEM") || name.equals("FLOWER_POT")
                    || (name.startsWith("BAMBOO_") && !name.equals("BAMBOO_SAPLING"))) continue;
            if (name.endsWith("_LEAVES")) GARDEN_PLANTS.add(m);
            else if (name.contains("FLOWER") || name.contains("TALL_GRASS") || name.contains("FERN") || name.contains("GRASS")) GARDEN_PLANTS.add(m);
            else if (name.contains("POPPY") || name.contains("ORCHID") || name.contains("LILAC") || name.contains("ROSE") || name.contains("SUNFLOWER")) GARDEN_PLANTS.add(m);
            else if (name.contains("MUSHROOM") || name.contains("AZALEA") || name.contains("BAMBOO")) GARDEN_PLANTS.add(m);
        }
    }

    public static ScanResult scanGarden(World world, int centerX, int centerY, int centerZ, FileConfiguration config) {
        // The radius extends in each direction, so the default 30 gives a 61-block edge and 61 ×
        // 61 × 61 = 226,981 block reads before any neighbour checks.
        int radius = config.getInt("nexus.scanRadiusEachDirection", 30);
        boolean scaleScoreByAreaFill = config.getBoolean("nexus.scaleScoreByAreaFill", true);
        boolean requireSky = config.getBoolean("nexus.requireSkyLightForCounts", false);
        int skyMin = config.getInt("nexus.skyLightMin", 15);
    boolean requireAdjacentAir = true; // always true

        int minX = centerX - radius, maxX = centerX + radius;
        int minY = centerY - radius, maxY = centerY + radius;
        int minZ = centerZ - radius, maxZ = centerZ + radius;
        int totalPossibleBlocks = (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);

        Map<Material, Integer> counts = new HashMap<>();
        Set<Material> variety = new HashSet<>();
        int countableBlocks = 0;

        // The six face neighbours only; edges and corners are not checked, and at the cube's
        // boundary these reach one block outside the scanned area.
        int[][] adj = {{1,0,0}, {-1,0,0}, {0,1,0}, {0,-1,0}, {0,0,1}, {0,0,-1}};
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    Block b = world.getBlockAt(x, y, z);
                    Material type = b.getType();
                    if (type == null || type == Material.AIR) continue;
                    if (!GARDEN_PLANTS.contains(type)) continue;
                    // With the option on, a plant under a roof or in shade below skyMin (default
                    // 15, full sky light) is not counted.
                    if (requireSky) {
                        int light = b.getLightFromSky();
                        if (light < skyMin) continue;
                    }
                    if (requireAdjacentAir) {
                        boolean hasAirNeighbor = false;
                        for (int[] d : adj) {
                            Block n = world.getBlockAt(x + d[0], y + d[1], z + d[2]);
                            // Only Material.AIR compares equal here, so a plant enclosed on all
                            // six faces by other blocks, including other plants or water, is left
                            // out.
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

        // Each type adds the square of log10(1 + count), so growth per type flattens fast: 9 of
        // one kind adds 1 and 99 of another adds 4, giving 5, while 108 of a single kind adds only
        // about 4.15.
        double varietyScore = 0.0;
        for (Material m : variety) {
            int c = counts.getOrDefault(m, 0);
            if (c <= 0) continue;
            double log = Math.log10(1 + c);
            varietyScore += (log * log);
        }
        // sqrt(n + 1) is at least 1 for any n, so the amplifier is 1 with no types and 2 with
        // three; with the two types above it is about 1.73, making the score log10(6) × 1.73 ≈
        // 1.35.
        double varietyAmplifier = Math.max(1.0, Math.sqrt(variety.size() + 1));
        double score = Math.log10(1.0 + varietyScore) * varietyAmplifier;

    // Downscale Garden influence to 60%
    final double GARDEN_DOWNSCALE = 0.6;

        if (scaleScoreByAreaFill && totalPossibleBlocks > 0) {
            // Fill is the share of the whole cube that counted, so at the default radius those 108
            // plants give 108 / 226,981 and the score drops to about 0.00064, then about 0.00038
            // after the 0.6 factor.
            double fill = (double) countableBlocks / totalPossibleBlocks;
            score *= fill;
        }

        score *= GARDEN_DOWNSCALE;

        return new ScanResult(score, totalPossibleBlocks, countableBlocks, counts, variety);
    }
}
