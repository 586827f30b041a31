// Stand-in for the Paper API (stubs/): written from the plugin's calls, not the real API.
package org.bukkit.attribute;

import java.util.UUID;

public class AttributeModifier {
    public enum Operation { ADD_NUMBER, ADD_SCALAR, MULTIPLY_SCALAR_1 }

    private final UUID uuid;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(UUID uuid, String name, double amount, Operation operation) {
        this.uuid = uuid;
        this.amount = amount;
        this.operation = operation;
    }

    public UUID getUniqueId() { return uuid; }

    public double getAmount() { return amount; }

    public Operation getOperation() { return operation; }
}
