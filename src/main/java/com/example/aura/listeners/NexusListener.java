/*
 * Turns a lectern into a nexus when a player right-clicks it with the configured item. The block
 * under the lectern picks the nexus type. The first click stores a new record, and later clicks
 * recompute the score, accrue aura from it and report tier progress. Scores come from NexusScanner
 * and are split among other nexuses in the same world within twice the scan radius. Breaking the
 * lectern deletes its record. Each path writes through NexusRepository and then flushes it, and an
 * IO failure is logged rather than thrown.
 */
package com.example.aura.listeners;

import com.example.aura.AuraPlugin;
import com.example.aura.game.NexusTypeRegistry;
import com.example.aura.game.RewardManager;
import com.example.aura.scan.NexusScanner;
import com.example.aura.storage.NexusRepository;

import java.io.IOException;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Keeps no state of its own beyond the injected services, so all nexus data lives in the
 * repository.
 */
public class NexusListener implements Listener {
    private final AuraPlugin plugin;
    private final NexusRepository nexusRepository;
    private final NexusTypeRegistry nexusTypeRegistry;
    private final RewardManager rewardManager;

    public NexusListener(AuraPlugin plugin,
                        NexusRepository nexusRepository,
                        RewardManager rewardManager,
                        NexusTypeRegistry nexusTypeRegistry) {
        this.plugin = plugin;
        this.nexusRepository = nexusRepository;
        this.rewardManager = rewardManager;
        this.nexusTypeRegistry = nexusTypeRegistry;
    }

    @EventHandler(ignoreCancelled = true)
    public void onInteract(PlayerInteractEvent event) {
        Player player = event.getPlayer();
        if (player == null) return;
        // Bukkit fires the interact event once per hand, so handling only the main hand stops a
        // single click from being processed twice.
        if (event.getHand() != EquipmentSlot.HAND) return;

        // The item is read from config on every click, so a changed setting applies without a
        // reload.
        Material required = resolveRequiredItem();
        if (player.getInventory().getItemInMainHand().getType() != required) return;

        Action action = event.getAction();
        if (action != Action.RIGHT_CLICK_BLOCK) return;
        Block clickedBlock = event.getClickedBlock();
        if (clickedBlock == null) return;
        if (clickedBlock.getType() != Material.LECTERN) return;

        Block below = clickedBlock.getRelative(BlockFace.DOWN);
        // The block directly under the lectern decides the type, so swapping that block retypes
        // the nexus on its next use.
        NexusTypeRegistry.NexusTypeDefinition typeDefinition = nexusTypeRegistry.getByBaseBlock(below.getType());
        if (typeDefinition == null) {
            player.sendMessage(color(NamedTextColor.RED, "You must place the lectern on a valid base block for a nexus type."));
            return;
        }
        String detectedTypeKey = typeDefinition.key;

        // Records are keyed by the block centre, the same form onBlockBreak uses, so both paths
        // find the same nexus.
        Location lecternCenter = centerOf(clickedBlock);
        NexusRepository.NexusState existing = nexusRepository.findByWorldAndBlock(lecternCenter);
        // The event is cancelled only after every check passes, so normal lectern use is left
        // alone for all other clicks.
        event.setCancelled(true);

        if (existing == null) {
            handleCreate(player, lecternCenter, detectedTypeKey);
        } else {
            handleUse(player, existing.id, detectedTypeKey);
        }
    }

    /**
     * Falls back to BLAZE_ROD when the key is missing and also when the configured name matches no
     * material.
     */
    private Material resolveRequiredItem() {
        String requiredName = String.valueOf(plugin.getConfig().get("nexus.requiredItem", "BLAZE_ROD"));
        Material material = Material.matchMaterial(requiredName);
        return material != null ? material : Material.BLAZE_ROD;
    }

    private void handleCreate(Player player, Location lecternCenter, String typeKey) {
        // Creation, last-interaction and last-score times all start at the same instant, with zero
        // aura and zero score, so no time before creation is ever accrued.
        UUID id = UUID.randomUUID();
        long nowMs = System.currentTimeMillis();
        NexusRepository.NexusState state = new NexusRepository.NexusState(
                id,
                lecternCenter.getWorld().getName(),
                lecternCenter.getBlockX(),
                lecternCenter.getBlockY(),
                lecternCenter.getBlockZ(),
                typeKey,
                nowMs,
                nowMs,
                0.0,
                0.0,
                nowMs
        );
        nexusRepository.upsert(state);
        tryFlush();
        player.sendMessage(color(NamedTextColor.GREEN, "Nexus created. Interact with the lectern to build aura."));

        // The returned values are discarded here; the call only stores an initial score on the
        // record.
        updateScore(id);
    }

    private void handleUse(Player player, UUID nexusId, String detectedTypeKey) {
        NexusRepository.NexusState state = nexusRepository.getById(nexusId);
        if (state == null) return;

        // A changed base block retypes the nexus but keeps its aura and times. The comparison
        // ignores case.
        if (detectedTypeKey != null && !detectedTypeKey.equalsIgnoreCase(state.kind)) {
            NexusRepository.NexusState updatedKindState = new NexusRepository.NexusState(
                    state.id,
                    state.worldName,
                    state.centerX,
                    state.centerY,
                    state.centerZ,
                    detectedTypeKey,
                    state.createdAtMs,
                    state.lastInteractionAtMs,
                    state.storedAura,
                    state.lastScore,
                    state.lastScoreAtMs
            );
            nexusRepository.upsert(updatedKindState);
            state = updatedKindState;
        }

        // The score is recomputed before accruing. The record is then re-read because updateScore
        // saved a new copy, and the local copy would still carry the old score.
        ScoreDebug scoreDebug = updateScore(nexusId);
        state = nexusRepository.getById(nexusId);
        if (state == null) return;

        // The score is treated as aura per minute, accrued since the last interaction
        long nowMs = System.currentTimeMillis();
        long last = state.lastInteractionAtMs;
        double storedAura = state.storedAura;
        // Clamped at zero so a last-interaction time in the future cannot subtract aura.
        double deltaSeconds = Math.max(0, (nowMs - last) / 1000.0);
        // The whole gap is accrued at the freshly computed rate. Example: a score of 120 gives 2
        // aura per second, so 90 seconds since the last use accrue 180.
        double auraPerSecond = (state.lastScore / 60.0);
        double accrued = auraPerSecond * deltaSeconds;

        double newStored = storedAura + accrued;
        double maxAura = plugin.getConfig().getDouble("nexus.maxAura", 2500.0);
        // A maxAura of zero or less disables the cap. With the default of 2500, 2400 stored plus
        // 300 accrued stores 2500.
        if (maxAura > 0) newStored = Math.min(maxAura, newStored);

        // Resets the accrual clock to now, so the next use counts time only from this one.
        NexusRepository.NexusState updated = state
                .withUpdatedAura(newStored, nowMs)
                .withUpdatedScore(state.lastScore, state.lastScoreAtMs);
        nexusRepository.upsert(updated);
        tryFlush();

        int tier = tierForAura(newStored);
        // tierForAura returns -1 below the lowest threshold, and clamping maps that to Basic, so
        // Basic shows even before tier 0 is reached.
        String tierName = switch (Math.max(0, tier)) {
            case 0 -> "Basic";
            case 1 -> "Better";
            default -> "Best";
        };

        // Returns -1 once every threshold is at or below the stored aura, which the message
        // reports as Best reached.
        double nextThreshold = getNextTierThreshold(newStored);
        String nextThresholdLine = (nextThreshold < 0)
                ? "Aura required for next tier: N/A (Best reached)"
                : "Aura required for next tier: " + format(nextThreshold);

        player.sendMessage(color(NamedTextColor.YELLOW,
                "Nexus (" + state.kind + ")\n" +
                "Current loot tier achieved: " + tierName + "\n" +
                "Aura stored: " + format(newStored) + "\n" +
                "Potential score: " + format(scoreDebug.rawScore) + "\n" +
                "Effective: " + format(scoreDebug.effectiveScore) + " (" + scoreDebug.nearbyOther + " other(s) are nearby)\n" +
                nextThresholdLine
        ));

        // Clicking makes the player run /aura withdraw with this nexus id.
        player.sendMessage(
                Component.text("Withdraw aura (uses XP levels)")
                        .color(NamedTextColor.AQUA)
                        .clickEvent(ClickEvent.runCommand("/aura withdraw " + nexusId))
                        .hoverEvent(Component.text("Withdraw as much aura as your XP allows; loot chance applies"))
        );
    }

    /**
     * Values from one score calculation, returned so handleUse can show the raw and shared scores
     * without scanning again.
     */
    private static final class ScoreDebug {
        final double rawScore;
        final double effectiveScore;
        final int nearbyOther;

        private ScoreDebug(double rawScore, double effectiveScore, int nearbyOther) {
            this.rawScore = rawScore;
            this.effectiveScore = effectiveScore;
            this.nearbyOther = nearbyOther;
        }
    }

    /**
     * Scans around the stored block, divides the result among nearby nexuses, then stores the
     * shared score with the current time. It returns zeros without writing when the record or its
     * world is missing, and stores a zero score for an unknown type.
     */
    private ScoreDebug updateScore(UUID nexusId) {
        NexusRepository.NexusState state = nexusRepository.getById(nexusId);
        if (state == null) return new ScoreDebug(0.0, 0.0, 0);

        // Adding 0.5 to the stored block coordinates makes distance checks measure from the block
        // centre.
        Location center = new Location(
                plugin.getServer().getWorld(state.worldName),
                state.centerX + 0.5,
                state.centerY + 0.5,
                state.centerZ + 0.5
        );
        if (center.getWorld() == null) return new ScoreDebug(0.0, 0.0, 0);

        NexusTypeRegistry.NexusTypeDefinition typeDefinition = nexusTypeRegistry.getByKey(state.kind);
        if (typeDefinition == null) {
            NexusRepository.NexusState updated = state.withUpdatedScore(0.0, System.currentTimeMillis());
            nexusRepository.upsert(updated);
            return new ScoreDebug(0.0, 0.0, 0);
        }

        NexusScanner.ScanResult scan = NexusScanner.scan(
                center.getWorld(),
                state.centerX,
                state.centerY,
                state.centerZ,
                typeDefinition,
            plugin.getConfig()
        );

        double rawScore = scan.score;

        // The raw score is shared among nexuses whose scan areas may overlap
        int scanRadius = plugin.getConfig().getInt("nexus.scanRadiusEachDirection", 30);
        // Two nexuses closer than twice the per-direction radius may have overlapping scan areas.
        // With the default radius of 30, any other nexus under 60 blocks away in the same world
        // counts.
        double nearbyDist = 2.0 * scanRadius;
        int nearbyOther = 0;
        for (NexusRepository.NexusState other : nexusRepository.getAll()) {
            // The nexus skips itself by id. Other worlds and records whose centre cannot be
            // resolved are skipped as well.
            if (other.id.equals(state.id)) continue;
            Location otherCenter = other.centerLocation();
            if (otherCenter == null) continue;
            if (center.getWorld() == null || otherCenter.getWorld() == null) continue;
            if (!center.getWorld().equals(otherCenter.getWorld())) continue;
            if (center.distance(otherCenter) < nearbyDist) {
                nearbyOther++;
            }
        }

        // Divides by this nexus plus each counted neighbour, so a raw score of 90 with two
        // neighbours gives 30.
        int denom = Math.max(1, nearbyOther + 1);
        double effectiveScore = rawScore / denom;

        NexusRepository.NexusState updated = state.withUpdatedScore(effectiveScore, System.currentTimeMillis());
        nexusRepository.upsert(updated);
        return new ScoreDebug(rawScore, effectiveScore, nearbyOther);
    }

    /**
     * Checks from the highest threshold down, and the first passing check wins. With the defaults
     * of 100, 500 and 1000, an aura of 600 is tier 1 and 50 is -1.
     */
    private int tierForAura(double aura) {
        double tier0Threshold = plugin.getConfig().getDouble("rewards.tiers.0.thresholdAura", 100.0);
        double tier1Threshold = plugin.getConfig().getDouble("rewards.tiers.1.thresholdAura", 500.0);
        double tier2Threshold = plugin.getConfig().getDouble("rewards.tiers.2.thresholdAura", 1000.0);

        if (aura >= tier2Threshold) return 2;
        if (aura >= tier1Threshold) return 1;
        if (aura >= tier0Threshold) return 0;
        return -1;
    }

    /**
     * Picks the smallest threshold strictly above the aura, whatever their order in config. With
     * the defaults, 500 aura gives 1000 because 500 is not strictly above itself.
     */
    private double getNextTierThreshold(double aura) {
        double[] thresholds = new double[] {
            plugin.getConfig().getDouble("rewards.tiers.0.thresholdAura", 100.0),
            plugin.getConfig().getDouble("rewards.tiers.1.thresholdAura", 500.0),
            plugin.getConfig().getDouble("rewards.tiers.2.thresholdAura", 1000.0)
        };
        double bestNext = Double.POSITIVE_INFINITY;
        for (double t : thresholds) {
            if (t > aura && t < bestNext) {
                bestNext = t;
            }
        }
        if (bestNext == Double.POSITIVE_INFINITY) {
            return -1;
        }
        return bestNext;
    }

    @EventHandler(ignoreCancelled = true)
    public void onBlockBreak(BlockBreakEvent event) {
        if (event.getBlock() == null) return;
        if (event.getBlock().getType() != Material.LECTERN) return;

        // Any broken lectern is looked up, and one that is not a nexus changes nothing.
        Location lecternCenter = centerOf(event.getBlock());
        NexusRepository.NexusState state = nexusRepository.findByWorldAndBlock(lecternCenter);
        if (state == null) return;

        // The record is removed and flushed at once, so the deletion is saved without waiting for
        // another write.
        nexusRepository.deleteById(state.id);
        try {
            nexusRepository.flush();
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to flush nexus data after lectern break: " + e.getMessage());
        }
    }

    /**
     * On an IO failure the in-memory change stays while the saved data lags until a later flush
     * succeeds.
     */
    private void tryFlush() {
        try {
            nexusRepository.flush();
        } catch (IOException e) {
            plugin.getLogger().warning("Failed to save nexus data: " + e.getMessage());
        }
    }

    /**
     * Offsets the block corner by half a block on each axis, giving the same point for every
     * lookup of that block.
     */
    private static Location centerOf(Block block) {
        return block.getLocation().add(0.5, 0.5, 0.5);
    }

    private static Component color(NamedTextColor namedColor, String text) {
        return Component.text(text).color(namedColor);
    }

    /**
     * Precision drops as magnitude grows: 1234.5 shows as 1235, 150.25 as 150.3 and 12.3456 as
     * 12.35, while NaN and infinities show as 0.
     */
    private static String format(double v) {
        if (Double.isNaN(v) || Double.isInfinite(v)) return "0";
        if (Math.abs(v) >= 1000) return String.format("%.0f", v);
        if (Math.abs(v) >= 100) return String.format("%.1f", v);
        return String.format("%.2f", v);
    }
}
