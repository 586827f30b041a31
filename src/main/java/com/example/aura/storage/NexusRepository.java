package com.example.aura.storage;

import com.example.aura.AuraPlugin;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * NexusRepository — persistência simples em YAML para nexuses.
 *
 * Estratégia:
 * - Arquivo: plugins/<plugin>/nexuses.yml
 * - Carregamento completo em memória ao iniciar (Map por UUID)
 * - Gravação em disco por chamadas explícitas a flush()
 *
 * Campos do NexusState mapeados a partir do domínio:
 * - world, center (x,y,z)
 * - kind (tipo do nexus)
 * - storedAura (double)
 * - timestamps (createdAt, lastInteractionAt)
 */
public class NexusRepository {

    /** Arquivo padrão: data folder/nexuses.yml */
    public static final String FILE_NAME = "nexuses.yml";

    /** Chave raiz do YAML */
    private static final String ROOT = "nexuses";

    private final AuraPlugin plugin;
    private final File file;

    private YamlConfiguration yaml;

    /** Set when the file exists but could not be read; flush() then never overwrites it. */
    private boolean loadFailed;

    // Estado em memória
    private final Map<UUID, NexusState> byId = new HashMap<>();

    /**
     * Construtor: aponta o arquivo e carrega.
     */
    public NexusRepository(AuraPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), FILE_NAME);
        this.yaml = new YamlConfiguration();
        load();
    }

    // ===================== API Pública =====================

    /**
     * Lista todos os nexuses conhecidos.
     */
    public synchronized Collection<NexusState> getAll() {
        // The view reads straight from the map and sees later upserts and deletes, but the lock
        // ends on return, so iterate it only while no other thread can change the repository.
        return Collections.unmodifiableCollection(byId.values());
    }

    /**
     * Recupera um nexus por ID.
     */
    public synchronized NexusState getById(UUID id) {
        return byId.get(id);
    }

    /**
     * Recupera um nexus no mesmo mundo e bloco central (exato).
     */
    public synchronized NexusState findByWorldAndBlock(Location loc) {
        // A null location or one without a world returns null and never matches.
        if (loc == null || loc.getWorld() == null) return null;
        String worldName = loc.getWorld().getName();
        int x = loc.getBlockX();
        int y = loc.getBlockY();
        int z = loc.getBlockZ();

        // Linear scan over every nexus. The world name is checked first, and the first exact block
        // match wins.
        for (NexusState s : byId.values()) {
            if (!worldName.equals(s.worldName)) continue;
            if (s.centerX == x && s.centerY == y && s.centerZ == z) return s;
        }
        return null;
    }

    /**
     * Insere ou atualiza um nexus.
     */
    public synchronized void upsert(NexusState state) {
        // The state must not be null. An existing entry with the same id is replaced entirely, and
        // nothing reaches disk until flush().
        byId.put(state.id, state);
    }

    /**
     * Remove um nexus.
     */
    public synchronized boolean deleteById(UUID id) {
        // Returns false when the id was not present. The file keeps the entry until the next
        // flush().
        return byId.remove(id) != null;
    }

    /**
     * Persiste todo o estado em memória no disco.
     */
    public synchronized void flush() throws IOException {
        // The data folder is created on demand. If it cannot be created, flush() fails before
        // touching the YAML.
        if (!plugin.getDataFolder().exists()) {
            if (!plugin.getDataFolder().mkdirs()) {
                throw new IOException("Could not create data folder: " + plugin.getDataFolder());
            }
        }

        if (loadFailed) throw new IOException(FILE_NAME + " could not be read, so it is not overwritten");

        // Sobrescreve seção ROOT
        yaml.set(ROOT, null);

        // The ROOT section was just cleared, so deleted nexuses disappear from the file. Top-level
        // keys outside ROOT are kept in the in-memory YAML and written back.
        for (NexusState s : byId.values()) {
            String key = s.id.toString();
            yaml.set(ROOT + "." + key + ".world", s.worldName);
            yaml.set(ROOT + "." + key + ".x", s.centerX);
            yaml.set(ROOT + "." + key + ".y", s.centerY);
            yaml.set(ROOT + "." + key + ".z", s.centerZ);
            yaml.set(ROOT + "." + key + ".createdAtMs", s.createdAtMs);
            yaml.set(ROOT + "." + key + ".lastInteractionAtMs", s.lastInteractionAtMs);
            yaml.set(ROOT + "." + key + ".kind", s.kind);
            yaml.set(ROOT + "." + key + ".storedAura", s.storedAura);
            yaml.set(ROOT + "." + key + ".lastScore", s.lastScore);
            yaml.set(ROOT + "." + key + ".lastScoreAtMs", s.lastScoreAtMs);
        }

        // Rewrites the whole file from the in-memory YAML.
        yaml.save(file);
    }

    // ===================== Carregamento =====================

    private synchronized void load() {
        if (!file.exists()) {
            // Primeira execução: nada a carregar
            return;
        }
        yaml = new YamlConfiguration();
        yaml.options().copyDefaults(true);
        try {
            // If loading fails, the error is logged, the method continues with whatever the YAML
            // holds, and flush() keeps the file as it is.
            yaml.load(file);
        } catch (Exception ex) {
            plugin.getLogger().log(Level.WARNING, "Failed loading " + file.getName(), ex);
            loadFailed = true;
        }

        ConfigurationSection root = yaml.getConfigurationSection(ROOT);
        if (root == null) return;

        for (String key : root.getKeys(false)) {
            try {
                // A key that is not a UUID throws here and the entry is skipped.
                UUID id = UUID.fromString(key);
                // Missing fields get defaults: a null world, coordinates of 0, and "LIBRARY" as
                // kind.
                String worldName = root.getString(key + ".world", null);
                int x = root.getInt(key + ".x");
                int y = root.getInt(key + ".y");
                int z = root.getInt(key + ".z");
                // A missing createdAtMs becomes the load time, and a missing lastInteractionAtMs
                // falls back to createdAtMs.
                long createdAtMs = root.getLong(key + ".createdAtMs", System.currentTimeMillis());
                long lastInteractionAtMs = root.getLong(key + ".lastInteractionAtMs", createdAtMs);
                double storedAura = root.getDouble(key + ".storedAura", 0D);
                String kind = root.getString(key + ".kind", "LIBRARY");
                double lastScore = root.getDouble(key + ".lastScore", 0D);
                long lastScoreAtMs = root.getLong(key + ".lastScoreAtMs", 0L);

                NexusState ns = new NexusState(id, worldName, x, y, z, kind, createdAtMs, lastInteractionAtMs, storedAura, lastScore, lastScoreAtMs);
                byId.put(id, ns);
            } catch (Exception ignored) {
                // Ignora entradas inválidas
            }
        }
    }

    // ===================== Checagem de área =====================
    /**
     * Ponto de checagem de área para novos nexuses; atualmente não aplica nenhuma regra.
     */
    public synchronized void claimAreaCheck(Location candidateCenter, Collection<NexusState> existing, int minSeparationBlocksEuclidean) {
    }

    // ===================== POJO de estado =====================

    public static final class NexusState {
        public final UUID id;
        public final String worldName;
        public final int centerX, centerY, centerZ;
        public final String kind;
        public final long createdAtMs;
        public final long lastInteractionAtMs;
        public final double storedAura;
        public final double lastScore;
        public final long lastScoreAtMs;

        public NexusState(UUID id, String worldName, int centerX, int centerY, int centerZ,
                          String kind, long createdAtMs, long lastInteractionAtMs, double storedAura,
                          double lastScore, long lastScoreAtMs) {
            this.id = id;
            this.worldName = worldName;
            this.centerX = centerX;
            this.centerY = centerY;
            this.centerZ = centerZ;
            // A null kind becomes "LIBRARY", the same default load() uses.
            this.kind = kind != null ? kind : "LIBRARY";
            this.createdAtMs = createdAtMs;
            this.lastInteractionAtMs = lastInteractionAtMs;
            this.storedAura = storedAura;
            this.lastScore = lastScore;
            this.lastScoreAtMs = lastScoreAtMs;
        }

        /**
         * Returns null when the world is not loaded.
         */
        public Location centerLocation() {
            World w = Bukkit.getWorld(worldName);
            if (w == null) return null;
            // The +0.5 offset gives the middle of the block, for example block (10, 64, -3)
            // becomes (10.5, 64.5, -2.5).
            return new Location(w, centerX + 0.5, centerY + 0.5, centerZ + 0.5);
        }

        /**
         * Instances are immutable. The copy must be passed to upsert() to replace the stored
         * state.
         */
        public NexusState withUpdatedAura(double newStoredAura, long newLastInteractionAtMs) {
            return new NexusState(id, worldName, centerX, centerY, centerZ, kind, createdAtMs, newLastInteractionAtMs, newStoredAura, lastScore, lastScoreAtMs);
        }

        /**
         * Sets lastScoreAtMs to nowMs and leaves lastInteractionAtMs unchanged.
         */
        public NexusState withUpdatedScore(double newScore, long nowMs) {
            return new NexusState(id, worldName, centerX, centerY, centerZ, kind, createdAtMs, lastInteractionAtMs, storedAura, newScore, nowMs);
        }

        @Override
        public String toString() {
            return "NexusState{id=" + id + ", world=" + worldName + ", center=(" + centerX + "," + centerY + "," + centerZ + "), kind=" + kind + ", storedAura=" + storedAura + ", lastScore=" + lastScore + "}";
        }
    }
}
