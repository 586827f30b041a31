// Stand-in for the Paper API (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.plugin;

import org.bukkit.event.Listener;

public interface PluginManager {
    /** Registers every @EventHandler method of the listener, by its parameter's event type. */
    void registerEvents(Listener listener, Plugin plugin);
}
