// Stand-in for the Paper server API.
package org.bukkit.attribute;

public final class AttributeInstance {

    private final double value;

    /**
     * The value is fixed here; Bukkit's base value can be changed.
     */
    public AttributeInstance(double value) {
        this.value = value;
    }

    public double getValue() {
        return value;
    }
}
