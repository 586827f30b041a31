/*
 * Exercises nexus creation, use, removal, aura withdrawal and the loot menu by feeding console
 * lines to the StandInServer, then checking players' messages and the YAML files under
 * plugins/Aura. Every test starts from library(), which JUnit runs after the base class has
 * started the server. A restart loses both blocks and online players, so a test rebuilds whatever
 * it still needs after one.
 */
package com.example.aura;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class NexusJobsTest extends ServerTestBase {
    /** 16 bookshelves touch air: the base and a 1x3x5 wall. */
    private static final double LIBRARY_SCORE = Math.log10(1 + 3 * Math.pow(Math.log10(17), 2));

    @BeforeEach
    void library() {
        lectern("world", 0, 0, "BOOKSHELF");
        // The wall spans y 64 to 66 and z -2 to 2, which is 15 shelves, so with the base there are
        // the 16 that the score counts. Alex joins second, so he stands 16 blocks along x from
        // Steve.
        run("fill world 3 64 -2 3 66 2 BOOKSHELF", "join Steve world op", "join Alex", "hand Steve BLAZE_ROD");
    }

    @Test
    void createsANexusOnlyOnABaseBlockWithTheRequiredItem() throws Exception {
        // A stick is not the required item, so this click must send no message and must not create
        // nexuses.yml at all.
        run("hand Steve STICK", "rightclick Steve 0 65 0");
        assertTrue(player("Steve").messages().isEmpty());
        assertFalse(new File(root, "plugins/Aura/nexuses.yml").exists());

        lectern("world", 0, 20, "STONE");
        run("hand Steve BLAZE_ROD", "rightclick Steve 0 65 20");
        // Index 0 is the refusal because the stick click sent nothing. The stone base under the
        // lectern at z 20 matches no nexus type.
        Component refused = player("Steve").messages().get(0);
        assertEquals(NamedTextColor.RED, refused.color());
        assertEquals("You must place the lectern on a valid base block for a nexus type.", last("Steve"));

        run("rightclick Steve 0 65 0");
        assertEquals("Nexus created. Interact with the lectern to build aura.", last("Steve"));
        // Only the bookshelf lectern became a nexus, so nexusId() finds exactly one key. The
        // stored y is the lectern's 65, not the base's 64.
        String id = nexusId();
        assertEquals("library", read("nexuses.yml").getString("nexuses." + id + ".kind", null));
        assertEquals(65, read("nexuses.yml").getInt("nexuses." + id + ".y"));
    }

    @Test
    void usingANexusSharesItsScoreAccruesAuraAndFollowsItsBase() throws Exception {
        // The first click creates the nexus and the second uses it, so message 0 is the creation
        // notice, message 1 is the status text and message 2 is the clickable withdraw line.
        run("rightclick Steve 0 65 0", "rightclick Steve 0 65 0");
        String id = nexusId();
        assertTrue(message("Steve", 1).startsWith("Nexus (library)\nCurrent loot tier achieved: Basic\nAura stored: 0.00\n"));
        // LIBRARY_SCORE is log10(1 + 3 × 1.2304²) = log10(5.542) ≈ 0.744, which the status prints
        // as 0.74.
        assertTrue(message("Steve", 1).contains("Potential score: " + String.format("%.2f", LIBRARY_SCORE)));
        assertEquals("/aura withdraw " + id, player("Steve").messages().get(2).clickEvent().value());

        // A second nexus 40 blocks away is nearby (under 60) but outside the first one's scan.
        lectern("world", 0, 40, "BOOKSHELF");
        run("rightclick Steve 0 65 40");
        // With the last interaction set to epoch 0, the next use sees decades of elapsed time. The
        // test expects that to show 2500 stored aura and the Best tier.
        restartWith("nexuses.yml", "nexuses." + id + ".lastInteractionAtMs", 0L);
        library(); // the stand-in keeps blocks only while it runs
        lectern("world", 0, 40, "BOOKSHELF");
        // Steve is a new player after the restart, so this use's status is his message 0. One
        // nearby nexus halves the score, turning 0.744 into an effective 0.37.
        run("rightclick Steve 0 65 0");
        String shared = message("Steve", 0);
        assertTrue(shared.contains("Effective: " + String.format("%.2f", LIBRARY_SCORE / 2) + " (1 other(s) are nearby)"), shared);
        assertTrue(shared.contains("Current loot tier achieved: Best\nAura stored: 2500\n"), shared);

        // Messages 0 and 1 belong to the previous use, so this use's status is message 2. The moss
        // base turns the same id into a garden nexus.
        run("set world 0 64 0 MOSS_BLOCK", "rightclick Steve 0 65 0");
        assertTrue(message("Steve", 2).startsWith("Nexus (garden)"));
        assertEquals("garden", read("nexuses.yml").getString("nexuses." + id + ".kind", null));
    }

    @Test
    void breakingTheLecternRemovesItsNexus() throws Exception {
        // The wall shelf at (3, 64, 0) only feeds the score, so breaking it keeps the one nexus.
        // Breaking the lectern removes the nexus and leaves no nexuses section at all.
        run("rightclick Steve 0 65 0", "break Steve 3 64 0");
        assertEquals(1, read("nexuses.yml").getConfigurationSection("nexuses").getKeys(false).size());
        run("break Steve 0 65 0");
        assertNull(read("nexuses.yml").getConfigurationSection("nexuses"));
    }

    @Test
    void withdrawTradesLevelsForAuraAndRollsLootByTier() throws Exception {
        run("rightclick Steve 0 65 0");
        String id = nexusId();
        restartWith("nexuses.yml", "nexuses." + id + ".storedAura", 250.0);
        run("join Steve world op", "level Steve 7", "Steve: aura withdraw " + id);
        // At 10 aura per level, 7 levels buy 70 of the 250, and 70 is too little for any loot.
        assertEquals("Withdrew 70.00 aura using 7 XP level(s). Your current aura: 70.00", last("Steve"));
        assertEquals(0, player("Steve").getLevel());
        assertNull(player("Steve").getInventory().getItem(0), "70 aura is below the first loot tier");

        // The remaining 180 costs 18 of the 30 levels, which leaves 12 and empties the nexus.
        // Steve's total of 70 + 180 = 250 now reaches a loot tier, so slot 0 receives the book.
        run("level Steve 30", "Steve: aura withdraw " + id);
        assertEquals("Withdrew 180.00 aura using 18 XP level(s). Your current aura: 250.00", last("Steve"));
        assertEquals(12, player("Steve").getLevel());
        assertEquals(0.0, read("nexuses.yml").getDouble("nexuses." + id + ".storedAura", -1), 1e-9);
        assertEquals(250.0, read("player_aura.yml").getDouble("players." + player("Steve").getUniqueId() + ".storedAura", -1), 1e-9);
        ItemStack loot = player("Steve").getInventory().getItem(0);
        assertEquals(Material.ENCHANTED_BOOK, loot.getType());
        assertEquals("{StoredEnchantments:[{id:\"minecraft:mending\",lvl:1s}]}",
                loot.getItemMeta().getPersistentDataContainer().get(new NamespacedKey(plugin, "loot_snbt_raw"), PersistentDataType.STRING));
    }

    @Test
    void withdrawRefusesWhatTheRulesForbid() throws Exception {
        run("rightclick Steve 0 65 0");
        String id = nexusId();
        run("join Ender world_the_end op", "hand Ender BLAZE_ROD");
        lectern("world_the_end", 0, 0, "BOOKSHELF");
        run("rightclick Ender 0 65 0");

        run("aura withdraw " + id);
        assertTrue(output().contains("[Console] Only players may use this command."));
        String[][] cases = {
                {"aura withdraw", "Usage: /aura withdraw <nexusId>"},
                {"aura withdraw not-a-uuid", "Invalid nexusId. Expected UUID."},
                {"aura withdraw 00000000-0000-0000-0000-000000000000", "No nexus found for that id."},
                {"aura withdraw " + id, "This nexus has no aura to withdraw."},
        };
        for (String[] c : cases) {
            run("Steve: " + c[0]);
            assertEquals(c[1], last("Steve"), c[0]);
        }
        // The loop picks the other id, the End nexus. It holds no aura either, yet the expected
        // reply is the dimension refusal, so that check comes before the empty check.
        for (String key : read("nexuses.yml").getConfigurationSection("nexuses").getKeys(false)) {
            if (!key.equals(id)) run("Ender: aura withdraw " + key);
        }
        assertEquals("You cannot withdraw aura from nexuses in this dimension/world.", last("Ender"));

        restartWith("nexuses.yml", "nexuses." + id + ".storedAura", 50.0);
        // Rejoining gives Steve a new player at level 0, so the 50 stored aura cannot be bought.
        run("join Steve world op", "Steve: aura withdraw " + id);
        assertEquals("You need XP levels to withdraw aura.", last("Steve"));
    }

    @Test
    void lootMenuSavesItsSlotsOnClose() throws Exception {
        run("Steve: aura loot 1 library");
        assertEquals("Aura Loot Tier 1 (library)", player("Steve").openView().getTitle());
        assertEquals(Material.BOOKSHELF, player("Steve").openView().getTopInventory().getItem(0).getType());
        // Slot 0 already held the tier's saved bookshelves. Closing the view writes every filled
        // slot in order as MATERIAL:amount strings.
        run("slot Steve 1 DIAMOND 5", "close Steve");
        assertEquals("Saved loot items for tier 1 (library) into loot_data.yml.", last("Steve"));
        assertEquals(List.of("BOOKSHELF:8", "DIAMOND:5"), read("loot_data.yml").getStringList("library.loottables.1.itemsWithAmount"));

        stop();
        // Unparseable YAML is written while the server is down. The next save must then refuse,
        // and the file must keep exactly those bytes.
        Files.writeString(new File(root, "plugins/Aura/loot_data.yml").toPath(), "broken: [");
        start();
        run("join Steve world op", "Steve: aura loot 2 garden", "close Steve");
        assertEquals("Failed to save loot_data.yml: it could not be read, so it is not overwritten.", last("Steve"));
        assertEquals("broken: [", Files.readString(new File(root, "plugins/Aura/loot_data.yml").toPath()));
    }

    @Test
    void lootCommandRefusesWhatItChecks() {
        // Alex lacks operator rights and the console is no player, so both are refused before any
        // menu opens.
        run("Alex: aura loot 1 library", "aura loot 1 library");
        assertEquals("You do not have permission.", last("Alex"));
        assertTrue(output().contains("[Console] Only players may use this command."));
        run("Steve: aura loot one library");
        assertEquals("Tier must be a number (0-2).", last("Steve"));
        run("Steve: aura loot 1");
        assertEquals("Usage: /aura loot <tier> <kind>", last("Steve"));
        assertNull(player("Steve").openView());
    }
}
