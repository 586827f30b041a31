// Stand-in for the Paper API (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.permissions;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.plugin.Plugin;

public class PermissionAttachment {
    private final Map<String, Boolean> permissions = new LinkedHashMap<>();

    /** The stand-in keeps no owner. */
    public PermissionAttachment(Plugin plugin) {
    }

    public void setPermission(String name, boolean value) { permissions.put(name, value); }

    public Map<String, Boolean> getPermissions() { return permissions; }
}
