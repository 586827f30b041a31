/*
 * Tests how stored aura drives tier effects (max health, tier permissions and heart particles),
 * how it drains over ticks, and the aura, change and reload commands. It also checks that saved
 * data outlives restarts and that unreadable files are never overwritten. Lines prefixed with a
 * player's name run as that player, and other lines run as the console, which holds every
 * permission. stored() returns -1 when the player has no saved entry.
 */
package com.example.aura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.stub.StandInPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.bukkit.Particle;
import org.bukkit.attribute.Attribute;
import org.junit.jupiter.api.Test;

class TierAndAdminJobsTest extends ServerTestBase {
    private double health(String name) {
        return player(name).getAttribute(Attribute.GENERIC_MAX_HEALTH).getValue();
    }

    private double stored(String name) throws Exception {
        return read("player_aura.yml").getDouble("players." + player(name).getUniqueId() + ".storedAura", -1);
    }

    @Test
    void tierEffectsFollowAuraFromJoinOn() throws Exception {
        run("join Steve", "aura change Steve 1200");
        // Depletion is switched off before the effects are timed, so 1200 stays put. The restart
        // drops Steve, so his saved aura must take effect again when he joins.
        restartWith("config.yml", "aura.depletionPerSecond", 0.0);
        run("join Steve", "tick 40");
        assertEquals(24.0, health("Steve"), 1e-9);
        assertTrue(player("Steve").hasPermission("aura.tier3"));
        // The 16 hearts over 40 ticks are two runs of 8, counted within two blocks of Steve.
        assertEquals(Map.of(Particle.HEART, 16), player("Steve").particles(), "frequency 2 of a 10-tick task: every 20 ticks");

        // At 600 Steve loses aura.tier3 but keeps the +4 health, which the reload test shows
        // reaching tier2 gives.
        run("aura change Steve 600");
        assertFalse(player("Steve").hasPermission("aura.tier3"));
        assertEquals(24.0, health("Steve"), 1e-9);
        // At 0 the health bonus goes and no more hearts appear, so the count stays at the earlier
        // 16.
        run("aura change Steve 0", "tick 40");
        assertEquals(20.0, health("Steve"), 1e-9);
        assertEquals(Map.of(Particle.HEART, 16), player("Steve").particles());

        run("aura change Steve 1200", "join Steve");
        assertTrue(player("Steve").hasPermission("aura.tier3"), "joining again gets the permission tier back");
    }

    @Test
    void depletionDrainsOnlineAuraAtItsRateAndTiersFollow() throws Exception {
        // After 19 ticks nothing has drained yet, so 1000 still holds tier3.
        run("join Steve", "join Alex", "aura change Steve 1000", "aura change Alex 0.02", "tick 19");
        assertTrue(player("Steve").hasPermission("aura.tier3"));
        // The 20th tick drains one second at the default 0.05 per second. Steve falls to 999.95,
        // below the 1000 that tier3 needs, and Alex's 0.02 stops at 0 instead of going negative.
        run("tick 1", "Steve: aura aura", "Alex: aura aura");
        assertEquals("Your aura: 999.95", last("Steve"));
        assertFalse(player("Steve").hasPermission("aura.tier3"));
        assertEquals("Your aura: 0.00", last("Alex"));

        edit("config.yml", "aura.depletionAmount", 3);
        edit("config.yml", "aura.depletionPeriodTicks", 40);
        // With the legacy amount and period set, 40 ticks take exactly 3 from 999.95, so the
        // per-second rate no longer applies on top.
        run("aura reload", "tick 40", "Steve: aura aura");
        assertEquals("Your aura: 996.95", last("Steve"), "the legacy amount is taken per run");
    }

    @Test
    void auraCommandShowsTheBalanceToPlayersOnly() {
        // Only Steve's line runs as a player. The three console lines give the refusal, the usage
        // text for a bare aura and the unknown-subcommand reply.
        run("join Steve", "aura change Steve 12.5", "Steve: aura aura", "aura aura", "aura", "aura fly");
        assertEquals("Your aura: 12.50", last("Steve"));
        assertTrue(output().contains("[Console] Only players may view aura."));
        assertTrue(output().contains("[Console] Usage: /aura withdraw <nexusId> | /aura loot <tier> <kind> | /aura aura"));
        assertTrue(output().contains("[Console] Unknown subcommand."));
    }

    @Test
    void changeSetsAndSavesAnOnlinePlayersAura() throws Exception {
        // A change is written to player_aura.yml at once and reaches the tier worth +4 health.
        run("join Steve world op", "join Alex", "aura change Alex 750.5");
        assertEquals(750.5, stored("Alex"), 1e-9);
        assertEquals(24.0, health("Alex"), 1e-9);

        String[][] cases = {
                {"aura change Alex", "Usage: /aura change <player> <amount>"},
                {"aura change Nobody 5", "Player not found (must be online).: Nobody"},
                {"aura change Alex lots", "Amount must be a number."},
                {"aura change Alex -5", "Set aura of Alex to 0.00"},
        };
        for (String[] c : cases) {
            run("Steve: " + c[0]);
            assertEquals(c[1], last("Steve"), c[0]);
        }
        // The -5 case clamped Alex to 0 rather than being refused, and that 0 was saved.
        assertEquals(0.0, stored("Alex"), 1e-9);
        // Alex has no operator rights. His message list holds just these two refusals, so the
        // changes others made to his aura sent him nothing.
        run("Alex: aura change Alex 99", "Alex: aura reload");
        assertEquals(List.of("You do not have permission.", "You do not have permission."),
                player("Alex").messages().stream().map(StandInPlayer::plain).toList());
    }

    @Test
    void reloadAppliesEditedConfigTiersAndTypes() throws Exception {
        run("join Steve", "hand Steve BLAZE_ROD", "aura change Steve 60");
        // Lowering tier2 to 50 puts Steve's 60 inside it on reload, and raising it to 500 takes
        // the +4 health away again.
        edit("auratiers.yml", "tier2.aura", 50);
        edit("config.yml", "aura.depletionPerSecond", 2.0);
        edit("nexus_types.yml", "vault.baseBlocks", List.of("GOLD_BLOCK"));
        edit("nexus_types.yml", "vault.countableBlockList", List.of("GOLD_BLOCK"));
        run("aura reload");
        assertTrue(output().contains("[Console] Aura plugin reloaded (config + nexuses + auratiers)."));
        assertEquals(24.0, health("Steve"), 1e-9);
        edit("auratiers.yml", "tier2.aura", 500);
        run("aura reload");
        assertEquals(20.0, health("Steve"), 1e-9, "a tier raised past the player's aura is taken away");

        // At the reloaded 2.0 per second, 20 ticks take 2 from 60.
        run("tick 20", "Steve: aura aura");
        assertEquals("Your aura: 58.00", last("Steve"));
        lectern("world", 0, 0, "GOLD_BLOCK");
        run("rightclick Steve 0 65 0");
        assertEquals("vault", read("nexuses.yml").getString("nexuses." + nexusId() + ".kind", null));
    }

    @Test
    void nexusesAndAuraOutliveARestart() throws Exception {
        lectern("world", 0, 0, "BOOKSHELF");
        // One second at the default rate takes 0.05 from 42. stop() has to save the 41.95 before
        // the file is read.
        run("join Steve", "hand Steve BLAZE_ROD", "rightclick Steve 0 65 0", "aura change Steve 42", "tick 20");
        stop();
        assertEquals(41.95, stored("Steve"), 1e-9);
        start();
        lectern("world", 0, 0, "BOOKSHELF");
        // The restart cleared blocks and players, so the lectern is rebuilt and Steve rejoins. His
        // balance is message 0 and the kept nexus's status is message 1.
        run("join Steve", "hand Steve BLAZE_ROD", "Steve: aura aura", "rightclick Steve 0 65 0");
        assertEquals("Your aura: 41.95", message("Steve", 0));
        assertTrue(message("Steve", 1).startsWith("Nexus (library)"));

        stop();
        // Both files get unparseable YAML. The aura change after the restart must not replace them
        // when the plugin saves.
        for (String file : List.of("nexuses.yml", "player_aura.yml")) Files.writeString(new File(root, "plugins/Aura/" + file).toPath(), "broken: [");
        start();
        run("join Steve", "aura change Steve 7");
        stop();
        for (String file : List.of("nexuses.yml", "player_aura.yml")) {
            assertEquals("broken: [", Files.readString(new File(root, "plugins/Aura/" + file).toPath()), "a file that could not be read is kept");
        }
        // Starting again leaves an enabled plugin for the stop that runs after each test.
        start();
    }
}
