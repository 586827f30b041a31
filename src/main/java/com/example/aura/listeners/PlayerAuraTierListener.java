/*
 * Forwards each player join event to the shared AuraTierManager through its onPlayerJoin method;
 * the listener keeps no state besides that manager reference and does no other work.
 */
package com.example.aura.listeners;

import com.example.aura.game.AuraTierManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class PlayerAuraTierListener implements Listener {
    private final AuraTierManager auraTierManager;

    public PlayerAuraTierListener(AuraTierManager auraTierManager) {
        this.auraTierManager = auraTierManager;
    }

    @EventHandler(ignoreCancelled = true)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        if (player == null) return;
        auraTierManager.onPlayerJoin(player);
    }
}
