/*
 * Calls the three scanners directly on blocks placed around (0, 64, 0) and checks their
 * per-material counts and scores against closed forms, in which each count n enters as log10(n +
 * 1) squared. garden() runs after the base class starts the server, so every test sees the same
 * garden in world.
 */
package com.example.aura;

import static java.lang.Math.log10;
import static org.bukkit.Material.BOOKSHELF;
import static org.bukkit.Material.ENCHANTING_TABLE;
import static org.bukkit.Material.LOOM;
import static org.bukkit.Material.OAK_LEAVES;
import static org.bukkit.Material.POPPY;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.example.aura.game.NexusTypeRegistry;
import com.example.aura.scan.GardenScanner;
import com.example.aura.scan.LibraryScanner;
import com.example.aura.scan.NexusScanner;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ScannersTest extends ServerTestBase {
    /** Blocks in the 61-block cube of radius 30. */
    private static final double VOLUME = 61 * 61 * 61;

    private static double sq(double v) {
        return v * v;
    }

    /** In "world": 3 poppies on grass blocks and 2 oak leaves in the open, 4 leaves under a glass roof, and leaves walled in by stone. */
    @BeforeEach
    void garden() {
        run("fill world 5 63 0 7 63 0 GRASS_BLOCK", "fill world 5 64 0 7 64 0 POPPY", "fill world 5 64 2 6 64 2 OAK_LEAVES",
                "fill world 10 64 0 13 64 0 OAK_LEAVES", "fill world 10 70 0 13 70 0 GLASS",
                "fill world 19 63 -1 21 65 1 STONE", "set world 20 64 0 OAK_LEAVES");
    }

    @Test
    void nexusScannerScoresATypeFromNexusTypes() throws Exception {
        NexusTypeRegistry types = new NexusTypeRegistry(plugin);
        types.load();
        NexusScanner.ScanResult scan = NexusScanner.scan(server.world("world"), 0, 64, 0, types.getByKey("garden"), plugin.getConfig());
        assertEquals(Map.of(POPPY, 3, OAK_LEAVES, 2), scan.countsByType, "sky light and air next to each block");
        // With 3 poppies and 2 leaves, 0.3625 + 0.2276 = 0.5901, and times 0.4771 that is 0.2816.
        // Then log10(1.2816) × 0.6 ≈ 0.0646.
        double score = log10(1 + (sq(log10(4)) + sq(log10(3))) * log10(1 + 2)) * 0.6;
        assertEquals(score, scan.score, 1e-12);

        edit("nexus_types.yml", "garden.scaleScoreByAreaFill", true);
        types.load();
        // The key is given in capitals with a trailing space and must still find garden. With area
        // fill on, the score is scaled by the 5 counted blocks over 61³ = 226981.
        scan = NexusScanner.scan(server.world("world"), 0, 64, 0, types.getByKey("GARDEN "), plugin.getConfig());
        assertEquals(score * 5 / VOLUME, scan.score, 1e-15);
    }

    @Test
    void gardenScannerCountsPlantsNextToAirWithoutSkyLight() {
        GardenScanner.ScanResult scan = GardenScanner.scanGarden(server.world("world"), 0, 64, 0, plugin.getConfig());
        // Unlike the garden nexus type, this scanner also counts the 4 leaves under glass, 9
        // plants in all. The walled-in leaf is still left out because no air lies beside it.
        assertEquals(Map.of(POPPY, 3, OAK_LEAVES, 6), scan.countsByType);
        double score = log10(1 + sq(log10(4)) + sq(log10(7))) * Math.sqrt(3) * (9 / VOLUME) * 0.6;
        assertEquals(score, scan.score, 1e-15);
    }

    @Test
    void libraryScannerWeighsEachKind() {
        // The library is built in world_nether so that the garden in world stays out of the cube.
        // Bookshelves, looms and enchanting tables weigh 3, 1.2 and 1.5, and the walled shelf is
        // not counted.
        run("fill world_nether 3 64 0 4 64 0 BOOKSHELF", "set world_nether 6 64 0 LOOM", "set world_nether 8 64 0 ENCHANTING_TABLE",
                "fill world_nether 19 63 -1 21 65 1 STONE", "set world_nether 20 64 0 BOOKSHELF");
        LibraryScanner.ScanResult scan = LibraryScanner.scanLibrary(server.world("world_nether"), 0, 64, 0, plugin.getConfig());
        assertEquals(Map.of(BOOKSHELF, 2, LOOM, 1, ENCHANTING_TABLE, 1), scan.countsByType);
        double score = log10(1 + 3 * sq(log10(3)) + 1.2 * sq(log10(2)) + 1.5 * sq(log10(2))) * (4 / VOLUME);
        assertEquals(score, scan.score, 1e-15);
    }
}
