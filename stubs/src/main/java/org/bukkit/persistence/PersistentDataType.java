// Stand-in for the Paper API (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.persistence;

/** P is the stored type, C the type callers use; the stand-in stores C as is. */
public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = new PersistentDataType<>() {};
}
