/*
 * Loads tier rules from auratiers.yml, keeps them sorted by aura threshold from highest to lowest,
 * and records for each online player the indices of every rule their aura meets, so tiers stack.
 * Join, reload, onAuraChanged and the depletion task all feed updatePlayerTier, which compares the
 * old and new index sets and adds or removes attribute modifiers and permission nodes for the
 * difference. Particle tiers are drawn by a repeating task that reads those same index sets. The
 * constructor loads rules and starts both timers, shutdown cancels them, and reload cancels them,
 * swaps the rule list, re-evaluates online players and starts them again.
 */
package com.example.aura.game;

import com.example.aura.AuraPlugin;
import com.example.aura.storage.PlayerAuraRepository;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Particle;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.scheduler.BukkitRunnable;

public class AuraTierManager {
    private final AuraPlugin plugin;
    private final PlayerAuraRepository auraRepository;
    private final File file;
    private final YamlConfiguration yaml;

    public enum EffectType { ATTRIBUTE, PERMISSION, PARTICLE }

    /**
     * Immutable rule built by loadRules; only the fields for its own type are filled, and the
     * others stay null or zero.
     */
    public static final class TierRule {
        public final String name; // tier name from auratiers.yml (e.g., "tier1")
        public final double auraThreshold;
        public final EffectType type;
        public final String attribute; // for ATTRIBUTE
        public final double attributeValue; // delta to apply for ATTRIBUTE
        public final String permission; // for PERMISSION
        public final String particle; // for PARTICLE
        public final int frequencyTicks; // for PARTICLE

        public TierRule(String name, double auraThreshold, EffectType type, String attribute, double attributeValue, String permission, String particle, int frequencyTicks) {
            this.name = name;
            this.auraThreshold = auraThreshold;
            this.type = type;
            this.attribute = attribute;
            this.attributeValue = attributeValue;
            this.permission = permission;
            this.particle = particle;
            this.frequencyTicks = frequencyTicks;
        }
    }

    /**
     * A rule's position in this list is the identity stored in the per-player index sets, so the
     * list must not change while those sets still point into it.
     */
    private final List<TierRule> rulesSortedByThresholdDesc = new ArrayList<>();

    // For each player, the set of currently applied tier indices (qualified rules)
    private final Map<UUID, Set<Integer>> qualifiedTierIndicesByPlayer = new ConcurrentHashMap<>();

    // Attribute modifiers: per rule per player; cache UUIDs to ensure stable modifier IDs
    private final Map<String, UUID> modifierUuidByKey = new HashMap<>(); // key: playerUUID + ":" + tierName + ":" + type
    /**
     * One attachment per player session, created on the first permission tier and then reused.
     * Removing a tier sets its node to false rather than unsetting it.
     */
    private final Map<UUID, PermissionAttachment> attachmentByPlayer = new ConcurrentHashMap<>();

    /**
     * Left null when depletion is disabled by config, which is why shutdown checks before
     * cancelling.
     */
    private BukkitRunnable depletionTask;
    private BukkitRunnable particleTask;

    /**
     * Rules are loaded before the tasks start because the particle task looks rules up by index on
     * every run.
     */
    public AuraTierManager(AuraPlugin plugin, PlayerAuraRepository auraRepository) {
        this.plugin = plugin;
        this.auraRepository = auraRepository;
        this.file = new File(plugin.getDataFolder(), "auratiers.yml");
        this.yaml = new YamlConfiguration();
        loadRules();
        startDepletionTask();
        startParticleTask();
    }

    /**
     * Entries are skipped when they are not a section, when aura is missing or negative (the -1
     * default catches a missing key), when type is missing, or when type is not an EffectType
     * name; a failed copy of the default file is ignored.
     */
    private void loadRules() {
        if (!file.exists()) {
            try { plugin.saveResource("auratiers.yml", false); } catch (Exception ignored) {}
        }
        if (file.exists()) {
            try { yaml.load(file); } catch (Exception ex) {
                plugin.getLogger().warning("Failed to load auratiers.yml: " + ex.getMessage());
            }
        }
        rulesSortedByThresholdDesc.clear();
        // The empty path returns the root section, whose top-level keys are the tier names.
        ConfigurationSection root = yaml.getConfigurationSection("");
        if (root == null) return;
        for (String key : root.getKeys(false)) {
            ConfigurationSection s = yaml.getConfigurationSection(key);
            if (s == null) continue;
            double aura = s.getDouble("aura", -1);
            if (aura < 0) continue;
            String typeStr = s.getString("type", null);
            if (typeStr == null) continue;
            EffectType type;
            try { type = EffectType.valueOf(typeStr.trim().toUpperCase(Locale.ROOT)); } catch (Exception ex) { continue; }
            String attribute = null; double attributeValue = 0.0;
            String perm = null;
            String particle = null; int freq = 0;
            if (type == EffectType.ATTRIBUTE) {
                attribute = s.getString("attribute", null);
                attributeValue = s.getDouble("value", 0.0);
            } else if (type == EffectType.PERMISSION) {
                perm = s.getString("permission", null);
            } else if (type == EffectType.PARTICLE) {
                particle = s.getString("particle", null);
                // Particle tiers without a frequency key default to 20, which counts particle-task
                // runs rather than server ticks.
                freq = s.getInt("frequency", 20);
            }
            // The section key becomes the rule name, which also feeds the attribute modifier id,
            // so renaming a tier changes its modifier id.
            TierRule rule = new TierRule(key, aura, type, attribute, attributeValue, perm, particle, freq);
            rulesSortedByThresholdDesc.add(rule);
        }
        // Sort by threshold descending
        rulesSortedByThresholdDesc.sort((a, b) -> Double.compare(b.auraThreshold, a.auraThreshold));
    }

    /**
     * Only cancels the timers; player index sets, attachments and applied effects are kept.
     */
    public void shutdown() {
        if (depletionTask != null) depletionTask.cancel();
        if (particleTask != null) particleTask.cancel();
    }

    /**
     * Synchronized so two reloads cannot interleave their rule swaps.
     */
    public synchronized void reload() {
        // Cancel tasks then reload rule definitions and start tasks again
        shutdown();
        // The old rules are copied before loadRules clears the list, because each player's stored
        // indices must be resolved against them.
        List<TierRule> oldRules = new ArrayList<>(rulesSortedByThresholdDesc);
        loadRules();
        // Re-evaluate currently online players
        for (Player p : plugin.getServer().getOnlinePlayers()) {
            if (p == null) continue;
            try {
                // The old set is dropped because its indices point into the old rule list; its
                // effects are removed through that list. Effects are then applied again from an
                // empty set.
                Set<Integer> oldQualified = qualifiedTierIndicesByPlayer.remove(p.getUniqueId());
                // Removing through the old rule objects lets attribute modifiers be found by their
                // name-based ids, even if the tier's position has moved in the new list.
                if (oldQualified != null) for (Integer idx : oldQualified) removeEffect(p, oldRules.get(idx));
                // With the entry removed, the old set is empty, so every rule the player now meets
                // is applied fresh.
                updatePlayerTier(p, auraRepository.getAura(p.getUniqueId()), true);
            } catch (Exception ignored) {}
        }
        // The restarted tasks read depletion and particle settings from the plugin config again.
        startDepletionTask();
        startParticleTask();
    }

    public void onPlayerJoin(Player player) {
        // Starts the session with an empty set, so the update below applies every tier the stored
        // aura meets.
        qualifiedTierIndicesByPlayer.put(player.getUniqueId(), new HashSet<>());
        // An attachment cached from an earlier session belongs to that session's player object.
        attachmentByPlayer.remove(player.getUniqueId());
        updatePlayerTier(player, auraRepository.getAura(player.getUniqueId()), true);
    }

    public void onAuraChanged(Player player) {
        double aura = auraRepository.getAura(player.getUniqueId());
        // Passes forceAll as false, so the call does nothing when the qualified set has not
        // changed.
        updatePlayerTier(player, aura, false);
    }

    /**
     * Example with thresholds 1000, 500 and 100 at indices 0, 1 and 2: aura 600 gives {1, 2};
     * after a drop to 300 the set is {2}, so rule 1 is removed and nothing is applied. Offline or
     * null players are ignored.
     */
    private void updatePlayerTier(Player player, double aura, boolean forceAll) {
        if (player == null || !player.isOnline()) return;
        UUID pid = player.getUniqueId();
        Set<Integer> nextQualified = determineQualifiedTierIndices(aura);
        // A player with no stored entry is treated as having no tiers applied.
        Set<Integer> oldQualified = qualifiedTierIndicesByPlayer.getOrDefault(pid, Collections.emptySet());

        // Even with forceAll the loops below act only on differences, so only indices missing from
        // the old set are applied.
        if (!forceAll && nextQualified.equals(oldQualified)) {
            // No change
            return;
        }

        // Remove effects from tiers no longer qualified
        for (Integer idx : oldQualified) {
            if (!nextQualified.contains(idx)) {
                TierRule oldRule = rulesSortedByThresholdDesc.get(idx);
                removeEffect(player, oldRule);
            }
        }

        // Apply effects for newly qualified tiers
        for (Integer idx : nextQualified) {
            if (!oldQualified.contains(idx)) {
                TierRule newRule = rulesSortedByThresholdDesc.get(idx);
                applyEffect(player, newRule);
            }
        }

        // The particle task reads this stored set, so particle tiers start and stop here with no
        // separate apply step.
        qualifiedTierIndicesByPlayer.put(pid, nextQualified);
    }

    /**
     * A threshold is met inclusively: aura 500 qualifies for a 500 rule. An empty rule list gives
     * an empty set.
     */
    private Set<Integer> determineQualifiedTierIndices(double aura) {
        Set<Integer> qualified = new HashSet<>();
        if (rulesSortedByThresholdDesc.isEmpty()) return qualified;
        for (int i = 0; i < rulesSortedByThresholdDesc.size(); i++) {
            TierRule rule = rulesSortedByThresholdDesc.get(i);
            if (aura >= rule.auraThreshold) {
                // tiers stack: every satisfied tier is added
                qualified.add(i);
            }
        }
        return qualified;
    }

    private void applyEffect(Player player, TierRule rule) {
        if (rule.type == EffectType.ATTRIBUTE) {
            Attribute attr = parseAttribute(rule.attribute);
            if (attr == null) return;
            AttributeInstance inst = player.getAttribute(attr);
            if (inst == null) return;
            // The same player, tier name and type always produce the same id, so removal later
            // finds exactly this modifier.
            UUID modId = getModifierUuid(player.getUniqueId(), rule.name, rule.type.name());
            // Build an additive modifier
            AttributeModifier mod = new AttributeModifier(modId, "aura:" + rule.name, rule.attributeValue, AttributeModifier.Operation.ADD_NUMBER);
            // Remove existing if present
            inst.removeModifier(modId);
            // The modifier with this id is removed just before this add, so reapplying a tier
            // replaces its modifier instead of adding a second one.
            inst.addModifier(mod);
        } else if (rule.type == EffectType.PERMISSION) {
            if (rule.permission == null) return;
            // The attachment is created on the first permission tier applied and then reused for
            // this player.
            PermissionAttachment att = attachmentByPlayer.computeIfAbsent(player.getUniqueId(), k -> player.addAttachment(plugin));
            att.setPermission(rule.permission, true);
        } else if (rule.type == EffectType.PARTICLE) {
            // Particle effect is handled by the particle task using current qualified tiers
            // Nothing to apply here
        }
    }

    /**
     * Mirrors applyEffect; with no attachment yet, no permission was granted, so there is nothing
     * to unset.
     */
    private void removeEffect(Player player, TierRule rule) {
        if (rule.type == EffectType.ATTRIBUTE) {
            Attribute attr = parseAttribute(rule.attribute);
            if (attr == null) return;
            AttributeInstance inst = player.getAttribute(attr);
            if (inst == null) return;
            UUID modId = getModifierUuid(player.getUniqueId(), rule.name, rule.type.name());
            inst.removeModifier(modId);
        } else if (rule.type == EffectType.PERMISSION) {
            if (rule.permission == null) return;
            PermissionAttachment att = attachmentByPlayer.get(player.getUniqueId());
            if (att == null) return;
            att.setPermission(rule.permission, false);
        } else if (rule.type == EffectType.PARTICLE) {
            // Nothing to remove here
        }
    }

    /**
     * Matches the enum constant name after trimming and upper-casing; an unknown or null name
     * gives null, and the effect is then skipped without a message.
     */
    private Attribute parseAttribute(String name) {
        if (name == null) return null;
        try {
            return Attribute.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Key looks like playerUuid:tierName:ATTRIBUTE; nameUUIDFromBytes hashes it into a fixed UUID,
     * so the map only saves recomputing it.
     */
    private UUID getModifierUuid(UUID playerId, String ruleName, String typeName) {
        String key = playerId + ":" + ruleName + ":" + typeName;
        return modifierUuidByKey.computeIfAbsent(key, k -> UUID.nameUUIDFromBytes(k.getBytes(StandardCharsets.UTF_8)));
    }

    private void startDepletionTask() {
        // Read depletion configuration
        double depletionPerSecond = plugin.getConfig().getDouble("aura.depletionPerSecond", 0.0);
        // The presence of aura.depletionAmount alone picks the per-run mode, even if
        // depletionPerSecond is also set.
        boolean useLegacyAmount = plugin.getConfig().contains("aura.depletionAmount");
        long configuredPeriodTicks = plugin.getConfig().getLong("aura.depletionPeriodTicks", 20L);
        // If configured period is zero or negative, default to 20 ticks (1 second)
        long periodTicks = configuredPeriodTicks > 0 ? configuredPeriodTicks : 20L;

        // If the config still uses the old 'depletionAmount' (amount per run), preserve backwards compatibility
        if (useLegacyAmount) {
            double depletionAmount = plugin.getConfig().getDouble("aura.depletionAmount", 0.0);
            // A non-positive legacy amount turns depletion off entirely; the per-second rate is
            // not used as a fallback.
            if (depletionAmount <= 0) return;
            // Keep the old behavior: subtract 'depletionAmount' each run (depletionAmount is per run)
            depletionTask = new BukkitRunnable() {
                @Override
                public void run() {
                    for (Player p : plugin.getServer().getOnlinePlayers()) {
                        UUID pid = p.getUniqueId();
                        double cur = auraRepository.getAura(pid);
                        // Players already at zero are skipped, so they cause no store write or
                        // tier update.
                        if (cur <= 0) continue;
                        double next = Math.max(0.0, cur - depletionAmount);
                        if (next != cur) {
                            auraRepository.setAura(pid, next);
                            onAuraChanged(p);
                        }
                    }
                    // Read on every run, so toggling it takes effect once the config is reloaded,
                    // without restarting the task.
                    boolean flushEach = plugin.getConfig().getBoolean("aura.flushOnDepletion", false);
                    if (flushEach) {
                        try { auraRepository.flush(); } catch (IOException e) { plugin.getLogger().warning("Failed to flush player aura: " + e.getMessage()); }
                    }
                }
            };
            // The first run waits one full period, and then the task repeats every period.
            depletionTask.runTaskTimer(plugin, periodTicks, periodTicks);
            return;
        }

        // If user configured per-second rate, compute per-run amount based on the configured periodTicks
        if (depletionPerSecond <= 0) return;
        // Converts the rate to an amount per run: 2 per second with a 40-tick period removes 4
        // each run; with 10 ticks it removes 1.
        double depletionPerRun = depletionPerSecond * (periodTicks / 20.0);
        depletionTask = new BukkitRunnable() {
            @Override
            public void run() {
                for (Player p : plugin.getServer().getOnlinePlayers()) {
                    UUID pid = p.getUniqueId();
                    double cur = auraRepository.getAura(pid);
                    if (cur <= 0) continue;
                    double next = Math.max(0.0, cur - depletionPerRun);
                    if (next != cur) {
                        auraRepository.setAura(pid, next);
                        onAuraChanged(p);
                    }
                }
                boolean flushEach = plugin.getConfig().getBoolean("aura.flushOnDepletion", false);
                if (flushEach) {
                    try { auraRepository.flush(); } catch (IOException e) { plugin.getLogger().warning("Failed to flush player aura: " + e.getMessage()); }
                }
            }
        };
        depletionTask.runTaskTimer(plugin, periodTicks, periodTicks);
    }

    /**
     * The tick counter grows by one per run, not per server tick: with a period of 10 and a
     * frequency of 20, a tier spawns particles every 20 runs, or every 200 server ticks.
     */
    private void startParticleTask() {
        // Compute a base tick rate for running particle checks; actual spawn frequency is per-tier
        particleTask = new BukkitRunnable() {
            private int tick = 0;
            @Override
            public void run() {
                tick++;
                for (Player p : plugin.getServer().getOnlinePlayers()) {
                    UUID pid = p.getUniqueId();
                    Set<Integer> qualified = qualifiedTierIndicesByPlayer.get(pid);
                    if (qualified == null || qualified.isEmpty()) continue;
                    for (Integer idx : qualified) {
                        // The index comes from the current list; reload rebuilds each online
                        // player's set before this task starts again.
                        TierRule rule = rulesSortedByThresholdDesc.get(idx);
                        if (rule.type != EffectType.PARTICLE) continue;
                        if (rule.frequencyTicks <= 0) continue;
                        if ((tick % rule.frequencyTicks) != 0) continue;
                        // Attempt to parse particle and spawn
                        try {
                            // A null or unknown particle name throws here and is swallowed, so
                            // that tier draws nothing.
                            Particle particle = Particle.valueOf(rule.particle.trim().toUpperCase(Locale.ROOT));
                            p.getWorld().spawnParticle(particle, p.getLocation().add(0, 1.0, 0), 8, 0.2, 0.2, 0.2, 0.01);
                        } catch (Exception ignored) {}
                    }
                }
            }
        };
        // Run every 10 ticks by default to sample for frequencies
        long period = plugin.getConfig().getLong("aura.particleTaskPeriodTicks", 10L);
        // A zero or negative period from config falls back to 10 ticks.
        if (period <= 0) period = 10L;
        particleTask.runTaskTimer(plugin, period, period);
    }
}
