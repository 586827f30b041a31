// Stand-in for the Paper API (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
}
