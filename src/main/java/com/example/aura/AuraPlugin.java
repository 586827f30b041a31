package com.example.aura;

import com.example.aura.game.AuraTierManager;
import com.example.aura.game.NexusTypeRegistry;
import com.example.aura.game.RewardManager;
import com.example.aura.listeners.LootMenuListener;
import com.example.aura.listeners.NexusListener;
import com.example.aura.listeners.PlayerAuraTierListener;
import com.example.aura.storage.NexusRepository;
import com.example.aura.storage.PlayerAuraRepository;

import java.io.File;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class AuraPlugin extends JavaPlugin {
    private NexusRepository nexusRepository;
    private PlayerAuraRepository playerAuraRepository;
    private RewardManager rewardManager;
    private AuraTierManager auraTierManager;
    private NexusTypeRegistry nexusTypeRegistry;
    private LootMenuListener lootMenuListener;

    @Override
    public void onEnable() {
        // Ensure default config exists and is loaded
        saveDefaultConfig();

        // Ensure plugin data folder exists
        File dataFolder = getDataFolder();
        // mkdirs can fail, but enabling goes on; only a warning is logged.
        if (!dataFolder.exists()) {
            if (!dataFolder.mkdirs()) {
                getLogger().warning("Could not create plugin data folder: " + dataFolder.getAbsolutePath());
            }
        }

        // Initialize storage and managers
        nexusRepository = new NexusRepository(this);
        // The tier manager built below needs this repository, so it has to exist first.
        playerAuraRepository = new PlayerAuraRepository(this);
        rewardManager = new RewardManager(this);
        // Loaded before the nexus listener is registered, so no event can see an empty registry.
        nexusTypeRegistry = new NexusTypeRegistry(this);
        nexusTypeRegistry.load();

        // Register listeners
        Bukkit.getPluginManager().registerEvents(new NexusListener(this, nexusRepository, rewardManager, nexusTypeRegistry), this);
    // Register inventory click listener for loot menus
    lootMenuListener = new LootMenuListener(this);
    // This instance serves inventory clicks and closes for loot menus; the loot subcommand opens
    // its menus on it, so the close handler knows them.
    Bukkit.getPluginManager().registerEvents(lootMenuListener, this);
       // Initialize player aura tier manager and register player aura listener
       auraTierManager = new AuraTierManager(this, playerAuraRepository);
       // The AuraTierManager constructor already starts its depletion and particle tasks, so aura
       // can start draining as soon as this line runs.
       Bukkit.getPluginManager().registerEvents(new PlayerAuraTierListener(auraTierManager), this);

        getLogger().info("Aura enabled");
    }

    @Override
    public void onDisable() {
        // Flushes run before the tier tasks are cancelled. A failed nexus flush is logged and the
        // player flush still runs; the tasks are cancelled whatever happens.
        try {
            if (nexusRepository != null) nexusRepository.flush();
        } catch (Exception ex) {
            getLogger().log(Level.WARNING, "Failed to flush nexus data on disable", ex);
        }
        try {
            if (playerAuraRepository != null) playerAuraRepository.flush();
        } catch (Exception ex) {
            getLogger().log(Level.WARNING, "Failed to flush aura data on disable", ex);
        } finally {
           // Shutdown aura tier manager tasks
           if (auraTierManager != null) auraTierManager.shutdown();
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every path returns true, so Bukkit never prints the command's own usage text.
        if (!command.getName().equalsIgnoreCase("aura")) return true;
        if (args.length == 0) {
            sender.sendMessage("Usage: /aura withdraw <nexusId> | /aura loot <tier> <kind> | /aura aura");
            return true;
        }

        String sub = args[0].toLowerCase();
        if (sub.equals("withdraw")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage("Only players may use this command.");
                return true;
            }
            Player p = (Player) sender;
            if (args.length < 2) {
                p.sendMessage("Usage: /aura withdraw <nexusId>");
                return true;
            }
            UUID id;
            try {
                id = UUID.fromString(args[1]);
            } catch (Exception ex) {
                p.sendMessage("Invalid nexusId. Expected UUID.");
                return true;
            }
            handleWithdraw(p, id);
            return true;
        } else if (sub.equals("aura")) {
            if (!(sender instanceof Player)) {
                sender.sendMessage("Only players may view aura.");
                return true;
            }
            Player p = (Player) sender;
            double aura = playerAuraRepository.getAura(p.getUniqueId());
            p.sendMessage("Your aura: " + String.format("%.2f", aura));
            return true;
        } else if (sub.equals("loot")) {
            // The permission is checked before the sender type, so a console without the
            // permission is told it lacks permission.
            if (!sender.hasPermission("aura.admin")) {
                sender.sendMessage("You do not have permission.");
                return true;
            }
            if (!(sender instanceof Player)) {
                sender.sendMessage("Only players may use this command.");
                return true;
            }
            Player p = (Player) sender;
            if (args.length < 3) {
                p.sendMessage("Usage: /aura loot <tier> <kind>");
                return true;
            }
            int tier;
            // Only parsing is checked here; the tier number is passed on as typed.
            try { tier = Integer.parseInt(args[1]); } catch (Exception ex) { p.sendMessage("Tier must be a number (0-2)."); return true; }
            String kind = args[2].trim().toLowerCase();
            // open a preview menu for this kind/tier
            lootMenuListener.openLootMenu(p, tier, kind);
            return true;
        } else if (sub.equals("reload")) {
            if (!sender.hasPermission("aura.admin")) {
            sender.sendMessage("You do not have permission.");
            return true;
            }
            // reload plugin configuration
            reloadConfig();
            // reload loot tables and aura tier definitions
            if (nexusTypeRegistry != null) nexusTypeRegistry.load();
            // reloadConfig runs first because both reloads read plugin config. The tier manager's
            // tasks restart with the new depletion and particle settings.
            if (auraTierManager != null) auraTierManager.reload();
                sender.sendMessage("Aura plugin reloaded (config + nexuses + auratiers).");
            return true;
        } else if (sub.equals("change")) {
            // set a player's aura. Usage: /aura change <player> <amount>
            if (!sender.hasPermission("aura.admin")) {
                sender.sendMessage("You do not have permission.");
                return true;
            }
            if (args.length < 3) {
                sender.sendMessage("Usage: /aura change <player> <amount>");
                return true;
            }
            String targetName = args[1].trim();
            Player target = Bukkit.getPlayerExact(targetName);
            if (target == null) {
                sender.sendMessage("Player not found (must be online).: " + targetName);
                return true;
            }
            double amount;
            try {
                // negative values are accepted as well as positive ones
                amount = Double.parseDouble(args[2]);
            } catch (Exception ex) {
                sender.sendMessage("Amount must be a number.");
                return true;
            }
            // The repository stores negatives as 0; the tier effects follow the new aura.
            playerAuraRepository.setAura(target.getUniqueId(), amount);
            if (auraTierManager != null) auraTierManager.onAuraChanged(target);
            // flush immediately
            try { playerAuraRepository.flush(); } catch (Exception ex) { sender.sendMessage("Failed to persist aura change: " + ex.getMessage()); }
            // The confirmation reads the value back from the repository rather than echoing the
            // parsed amount.
            sender.sendMessage("Set aura of " + target.getName() + " to " + String.format("%.2f", playerAuraRepository.getAura(target.getUniqueId())));
            return true;
        }
        sender.sendMessage("Unknown subcommand. Usage: /aura withdraw <nexusId> | /aura loot <tier> <kind> | /aura aura | /aura reload | /aura change <player> <amount>");
        return true;
    }

    private void handleWithdraw(Player player, UUID nexusId) {
        if (player == null) return;
        // Withdraw order: check the nexus, take aura from it and save, then take XP levels, then
        // credit and save the player, then update tiers and give loot.
        NexusRepository.NexusState state = nexusRepository.getById(nexusId);
        if (state == null) {
            player.sendMessage("No nexus found for that id.");
            return;
        }

        // Blacklist check: config path 'withdraw.blacklistedDimensions' (list of Strings)
        List<String> blacklisted = getConfig().getStringList("withdraw.blacklistedDimensions");
        // The world name is matched against each entry case-insensitively, with the entry trimmed.
        // A nexus with no world name is never blacklisted.
        String nexusWorldName = state.worldName;
        boolean isBlacklisted = false;
        if (nexusWorldName != null) {
            for (String dim : blacklisted) {
                if (dim == null) continue;
                if (nexusWorldName.equalsIgnoreCase(dim.trim())) { isBlacklisted = true; break; }
            }
        }
        if (isBlacklisted) {
            player.sendMessage("You cannot withdraw aura from nexuses in this dimension/world.");
            return;
        }

        double storedAura = state.storedAura;
        if (storedAura <= 0) {
            player.sendMessage("This nexus has no aura to withdraw.");
            return;
        }

        // Read aura per XP level from config (default 10.0)
        double auraPerXp = getConfig().getDouble("aura.xp.auraPerXpLevel", 10.0);
        // A zero or negative rate would make the division below meaningless, so it falls back to
        // 10.
        if (auraPerXp <= 0) auraPerXp = 10.0;

        // Determine how much aura the player can claim based on their XP level
        int playerLevels = player.getLevel();
        if (playerLevels <= 0) {
            player.sendMessage("You need XP levels to withdraw aura.");
            return;
        }
        // Each XP level buys auraPerXp aura. With a rate of 10 and 7 levels, at most 70 aura can
        // be taken.
        double maxAuraByXp = playerLevels * auraPerXp;
        // Example: stored 45 and cap 70 give 45; stored 300 and cap 70 give 70.
        double redeemedAura = Math.min(storedAura, maxAuraByXp);
        if (redeemedAura <= 0) {
            player.sendMessage("You cannot withdraw any aura with your current XP.");
            return;
        }

        // Compute XP levels to consume to represent redeemedAura (1 level minimum if>0)
        int levelsToPay = (int) Math.ceil(redeemedAura / auraPerXp);
        // Never take more levels than the player has.
        levelsToPay = Math.min(levelsToPay, player.getLevel());
        // Ensure we consume at least 1 level when redeemedAura > 0
        if (levelsToPay < 1) levelsToPay = 1;

        // Adjust redeemedAura to reflect consumed levels (avoid rounding mismatch)
        redeemedAura = Math.min(redeemedAura, levelsToPay * auraPerXp);

        // Determine loot tier based on the amount of aura redeemed (in case of partial amount this may be a lower tier)
        int lootTier = getLootTierFromAura(redeemedAura);

        // Deduct aura from nexus and persist changes
        double newStored = Math.max(0.0, storedAura - redeemedAura);
        // The nexus is saved before the player is changed. If that save fails, the nexus keeps
        // its aura and nothing is withdrawn.
        long nowMs = System.currentTimeMillis();
        NexusRepository.NexusState updated = state.withUpdatedAura(newStored, nowMs);
        nexusRepository.upsert(updated);
        try {
            nexusRepository.flush();
        } catch (Exception ex) {
            getLogger().warning("Failed to persist nexus after withdraw: " + ex.getMessage());
            nexusRepository.upsert(state);
            player.sendMessage("Could not save the nexus; nothing was withdrawn.");
            return;
        }

        // Deduct XP levels from player
        player.setLevel(player.getLevel() - levelsToPay);

        // Add redeemed aura to player's balance and persist
        playerAuraRepository.addAura(player.getUniqueId(), redeemedAura);
        try {
            playerAuraRepository.flush();
        } catch (Exception ex) {
            getLogger().warning("Failed to persist player aura after withdraw: " + ex.getMessage());
        }
        // Update player's tier based on their new aura balance
        if (auraTierManager != null) auraTierManager.onAuraChanged(player);

        // Try to give loot for the reached tier
        if (lootTier >= 0) {
            // The nexus kind is passed on so the reward lookup can depend on the nexus type.
            String kind = state.kind; // type of nexus being looted
            rewardManager.tryLootTier(player, lootTier, redeemedAura, kind);
        }

        // The balance is read back after addAura, so the message shows the stored total.
        double newPlayerAura = playerAuraRepository.getAura(player.getUniqueId());
        player.sendMessage("Withdrew " + String.format("%.2f", redeemedAura) + " aura using " + levelsToPay + " XP level(s). Your current aura: " + String.format("%.2f", newPlayerAura));
    }

   public NexusRepository getNexusRepository() {
        return nexusRepository;
    }

   public RewardManager getRewardManager() {
    return rewardManager;
   }

   /**
    * Each threshold must be strictly exceeded. With the defaults, exactly 100 aura gives no tier,
    * 100.01 gives tier 0, and 500.01 gives tier 1.
    */
   private int getLootTierFromAura(double aura) {
        // Use config thresholds for tiers; tiers are 0 (lowest) to 2 (highest)
        double t0 = getConfig().getDouble("rewards.tiers.0.thresholdAura", 100.0);
        double t1 = getConfig().getDouble("rewards.tiers.1.thresholdAura", 500.0);
        double t2 = getConfig().getDouble("rewards.tiers.2.thresholdAura", 1000.0);
        // Checked from the highest tier down, so the first match is the best tier.
        if (aura > t2) return 2;
        if (aura > t1) return 1;
        if (aura > t0) return 0;
        return -1; // no loot tier below tier 0
    }
}
