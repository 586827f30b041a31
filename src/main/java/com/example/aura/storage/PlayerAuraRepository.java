package com.example.aura.storage;

import com.example.aura.AuraPlugin;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * PlayerAuraRepository — persistência simples de Aura dos jogadores em YAML.
 *
 * Estratégia:
 * - Arquivo: plugins/<plugin>/player_aura.yml
 * - Carregamento completo em memória (Map<UUID, double>)
 * - Gravação em disco por chamadas explícitas a flush()
 */
public class PlayerAuraRepository {

    private static final String FILE_NAME = "player_aura.yml";
    private static final String ROOT = "players";

    private final AuraPlugin plugin;
    private final File file;

    private YamlConfiguration yaml;

    /** Set when the file exists but could not be read; flush() then never overwrites it. */
    private boolean loadFailed;

    // Estado em memória
    private final Map<UUID, Double> byPlayer = new HashMap<>();

    /**
     * Construtor: aponta para o arquivo e carrega dados existentes.
     *
     * @param plugin instância principal
     */
    public PlayerAuraRepository(AuraPlugin plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), FILE_NAME);
        this.yaml = new YamlConfiguration();
        load();
    }

    // ===================== API Pública =====================

    /**
     * Aura armazenada do jogador.
     *
     * @param playerId jogador
     * @return aura (0 se nunca teve)
     */
    public synchronized double getAura(UUID playerId) {
        // An unknown player reads as 0 without an entry being created.
        return byPlayer.getOrDefault(playerId, 0d);
    }

    /**
     * Define o valor de aura do jogador (nunca abaixo de 0).
     *
     * @param playerId jogador
     * @param aura novo valor
     */
    public synchronized void setAura(UUID playerId, double aura) {
        // Negative values are stored as 0, for example setAura(id, -5) stores 0.
        byPlayer.put(playerId, Math.max(0d, aura));
    }

    /**
     * Incrementa a aura do jogador.
     *
     * @param playerId jogador
     * @param delta incremento (pode ser negativo)
     */
    public synchronized void addAura(UUID playerId, double delta) {
        // The lock is reentrant, so nested synchronized calls are fine. The sum is clamped, so
        // current 3 plus delta -10 stores 0.
        double cur = getAura(playerId);
        setAura(playerId, cur + delta);
    }

    /**
     * Persiste todo o estado em memória no disco.
     */
    public synchronized void flush() throws IOException {
        if (!plugin.getDataFolder().exists()) {
            if (!plugin.getDataFolder().mkdirs()) {
                throw new IOException("Could not create data folder: " + plugin.getDataFolder());
            }
        }

        if (loadFailed) throw new IOException(FILE_NAME + " could not be read, so it is not overwritten");

        // The ROOT section is rebuilt from the map. Keys outside ROOT are kept.
        yaml.set(ROOT, null);
        for (Map.Entry<UUID, Double> e : byPlayer.entrySet()) {
            String key = e.getKey().toString();
            yaml.set(ROOT + "." + key + ".storedAura", e.getValue());
        }
        yaml.save(file);
    }

    // ===================== Carregamento =====================

    private synchronized void load() {
        if (!file.exists()) {
            return; // primeira execução
        }
        yaml = new YamlConfiguration();
        try {
            yaml.load(file);
        } catch (Exception ex) {
            plugin.getLogger().warning("Failed to load " + FILE_NAME + ": " + ex.getMessage());
            // On a parse failure the map stays empty and flush() keeps the file as it is.
            loadFailed = true;
            return;
        }
        // If ROOT is missing or is not a section, nothing is loaded.
        if (!yaml.isConfigurationSection(ROOT)) return;
        ConfigurationSection root = yaml.getConfigurationSection(ROOT);
        for (String playerKey : root.getKeys(false)) {
            try {
                // Non-UUID keys throw and are skipped.
                UUID id = UUID.fromString(playerKey);
                double stored = root.getDouble(playerKey + ".storedAura", 0d);
                // Negative values in the file are clamped to 0 when loaded.
                byPlayer.put(id, Math.max(0d, stored));
            } catch (Exception ignored) {
                // ignora entradas inválidas
            }
        }
    }
}
