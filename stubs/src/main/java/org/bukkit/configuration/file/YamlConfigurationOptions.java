// Stand-in for the Paper API (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.configuration.file;

public class YamlConfigurationOptions {
    private boolean copyDefaults;

    /** When set, saving writes the defaults' top-level values that the configuration lacks. */
    public YamlConfigurationOptions copyDefaults(boolean value) {
        copyDefaults = value;
        return this;
    }

    public boolean copyDefaults() { return copyDefaults; }
}
