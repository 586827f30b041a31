// Stand-in for the Paper API (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.attribute;

public enum Attribute {
    GENERIC_MAX_HEALTH(20.0), GENERIC_MOVEMENT_SPEED(0.1), GENERIC_ATTACK_DAMAGE(1.0), GENERIC_ARMOR(0.0), GENERIC_LUCK(0.0);

    private final double defaultValue;

    Attribute(double defaultValue) {
        this.defaultValue = defaultValue;
    }

    /** The base value a new player starts with. */
    public double getDefaultValue() { return defaultValue; }
}
