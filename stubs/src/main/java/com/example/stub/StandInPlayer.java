// Stand-in for the Paper server (stubs/): not a Minecraft server; it renders nothing.
package com.example.stub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.attribute.AttributeModifier;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

/** An online player. Its UUID comes from its name as an offline-mode server makes it. */
public class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uuid;
    private final StandInWorld world;
    private final Location location;
    private final boolean op;
    private final StandInInventory inventory = new StandInInventory(36, "Inventory");
    private final Map<Attribute, AttributeInstance> attributes = new EnumMap<>(Attribute.class);
    private final List<PermissionAttachment> attachments = new ArrayList<>();
    private final List<Component> messages = new ArrayList<>();
    private int level;
    private InventoryView openView;

    public StandInPlayer(StandInServer server, String name, StandInWorld world, Location location, boolean op) {
        this.server = server;
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        this.world = world;
        this.location = location;
        this.op = op;
    }

    /** Every message this player was told, in order. */
    public List<Component> messages() { return messages; }

    /** The plain text of the last message, or "" before any. */
    public String lastMessage() {
        return messages.isEmpty() ? "" : plain(messages.get(messages.size() - 1));
    }

    public InventoryView openView() { return openView; }

    /** How many particles of each kind were spawned within two blocks of this player. */
    public Map<Particle, Integer> particles() {
        Map<Particle, Integer> counts = new EnumMap<>(Particle.class);
        for (StandInWorld.Spawn s : world.spawns()) {
            if (s.at().distance(location) < 2) counts.merge(s.particle(), s.count(), Integer::sum);
        }
        return counts;
    }

    void closeView() { openView = null; }

    @Override
    public String getName() { return name; }

    @Override
    public UUID getUniqueId() { return uuid; }

    @Override
    public void sendMessage(String message) { sendMessage(Component.text(message)); }

    @Override
    public void sendMessage(Component message) {
        messages.add(message);
        // Each message is also echoed to the server's output, which Bukkit does not do for a
        // message sent to a player.
        server.print(name, plain(message));
    }

    /** Text and children, with a clickable part followed by the command it runs. */
    public static String plain(Component c) {
        StringBuilder sb = new StringBuilder(c instanceof TextComponent t ? t.content() : "");
        for (Component child : c.children()) sb.append(plain(child));
        if (c.clickEvent() != null) sb.append(" [click: ").append(c.clickEvent().value()).append(']');
        return sb.toString();
    }

    /** An attachment's value wins; without one only an operator has a permission. */
    @Override
    public boolean hasPermission(String permission) {
        // Permission defaults declared in plugin.yml are not consulted here. A permission that no
        // attachment sets goes only to operators, while Bukkit applies the declared default.
        for (PermissionAttachment att : attachments) {
            Boolean value = att.getPermissions().get(permission);
            if (value != null) return value;
        }
        return op;
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin) {
        PermissionAttachment att = new PermissionAttachment(plugin);
        attachments.add(att);
        return att;
    }

    public Map<String, Boolean> attachedPermissions() {
        Map<String, Boolean> all = new LinkedHashMap<>();
        for (PermissionAttachment att : attachments) all.putAll(att.getPermissions());
        return all;
    }

    @Override
    public int getLevel() { return level; }

    @Override
    public void setLevel(int level) { this.level = level; }

    @Override
    public boolean isOnline() { return true; }

    @Override
    public StandInInventory getInventory() { return inventory; }

    @Override
    public InventoryView openInventory(Inventory top) {
        if (openView != null) server.close(this);
        HumanEntity self = this;
        openView = new InventoryView() {
            @Override
            public Inventory getTopInventory() { return top; }

            @Override
            public HumanEntity getPlayer() { return self; }

            @Override
            public String getTitle() { return ((StandInInventory) top).title(); }
        };
        return openView;
    }

    @Override
    public AttributeInstance getAttribute(Attribute attribute) {
        // Any attribute is created on first request, where Bukkit returns null for an attribute
        // the player lacks.
        return attributes.computeIfAbsent(attribute, a -> new AttributeInstance() {
            private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();

            @Override
            public void addModifier(AttributeModifier modifier) {
                if (modifiers.putIfAbsent(modifier.getUniqueId(), modifier) != null) {
                    throw new IllegalArgumentException("Modifier is already applied on this attribute!");
                }
            }

            @Override
            public void removeModifier(UUID id) { modifiers.remove(id); }

            @Override
            public double getValue() {
                double value = a.getDefaultValue();
                for (AttributeModifier m : modifiers.values()) {
                    // Only ADD_NUMBER modifiers are summed and nothing is clamped. Bukkit also
                    // applies the two scalar operations and limits the result to the attribute's
                    // range.
                    if (m.getOperation() == AttributeModifier.Operation.ADD_NUMBER) value += m.getAmount();
                }
                return value;
            }
        });
    }

    @Override
    public World getWorld() { return world; }

    @Override
    public Location getLocation() {
        return new Location(world, location.getX(), location.getY(), location.getZ());
    }
}
