// Stand-in for the Paper API (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.attribute;

import java.util.UUID;

public interface AttributeInstance {
    /** Throws IllegalArgumentException when a modifier with the same id is already applied. */
    void addModifier(AttributeModifier modifier);

    void removeModifier(UUID uuid);

    /** The base value plus every ADD_NUMBER modifier. */
    double getValue();
}
