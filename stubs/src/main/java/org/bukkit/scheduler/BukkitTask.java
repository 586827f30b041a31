// Stand-in for the Paper API (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
