// Stand-in for the Paper API (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.command.CommandSender;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

public interface Player extends HumanEntity, CommandSender {
    int getLevel();

    void setLevel(int level);

    boolean isOnline();

    AttributeInstance getAttribute(Attribute attribute);

    PermissionAttachment addAttachment(Plugin plugin);

    World getWorld();

    /** A new location each call. */
    Location getLocation();
}
