// Stand-in for the Paper API (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/**
 * Values under dotted paths. Getters take numbers of any width and return the given default when
 * the value is missing or of another type.
 */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);

    boolean contains(String path);

    Object get(String path);

    Object get(String path, Object def);

    /** A null value removes the path. */
    void set(String path, Object value);

    String getString(String path, String def);

    int getInt(String path);

    int getInt(String path, int def);

    long getLong(String path, long def);

    double getDouble(String path, double def);

    boolean getBoolean(String path, boolean def);

    /** Empty when missing. */
    List<String> getStringList(String path);

    boolean isConfigurationSection(String path);

    /** The empty path is this section itself. */
    ConfigurationSection getConfigurationSection(String path);
}
