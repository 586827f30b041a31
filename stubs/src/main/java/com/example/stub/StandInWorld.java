// Stand-in for the Paper server (stubs/): not a Minecraft server; it renders nothing.
package com.example.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;

/** A world whose blocks are kept in a map; every other position is air. */
public class StandInWorld implements World {
    private record Pos(int x, int y, int z) {}

    /** One spawnParticle call. */
    public record Spawn(Particle particle, Location at, int count) {}

    private final String name;
    private final Map<Pos, Material> blocks = new HashMap<>();
    private final List<Spawn> spawns = new ArrayList<>();

    public StandInWorld(String name) {
        this.name = name;
    }

    @Override
    public String getName() { return name; }

    @Override
    public Block getBlockAt(int x, int y, int z) { return new StandInBlock(this, x, y, z); }

    @Override
    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
        // Only records the call, dropping the offsets and extra; Paper instead shows the particles
        // to nearby players.
        spawns.add(new Spawn(particle, location, count));
    }

    public List<Spawn> spawns() { return spawns; }

    public Material typeAt(int x, int y, int z) {
        return blocks.getOrDefault(new Pos(x, y, z), Material.AIR);
    }

    public void setType(int x, int y, int z, Material type) {
        if (type == Material.AIR) blocks.remove(new Pos(x, y, z));
        else blocks.put(new Pos(x, y, z), type);
    }

    private record StandInBlock(StandInWorld world, int x, int y, int z) implements Block {
        @Override
        public Material getType() { return world.typeAt(x, y, z); }

        @Override
        public Block getRelative(BlockFace face) {
            return new StandInBlock(world, x + face.getModX(), y + face.getModY(), z + face.getModZ());
        }

        @Override
        public Location getLocation() { return new Location(world, x, y, z); }

        @Override
        public byte getLightFromSky() {
            // Any stored block above, glass included, gives 0, else 15; Paper uses levels 0 to 15
            // and lets glass pass sky light.
            for (Pos p : world.blocks.keySet()) {
                if (p.x == x && p.z == z && p.y > y) return 0;
            }
            return 15;
        }
    }
}
