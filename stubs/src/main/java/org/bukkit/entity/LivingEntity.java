// Stand-in for the Paper server API.
package org.bukkit.entity;

import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;

public class LivingEntity extends Entity {

    private static final double MAX_HEALTH = 20.0;

    private double health = MAX_HEALTH;

    public LivingEntity(String type, double height, double width) {
        super(type, height, width);
    }

    public double getHealth() {
        return health;
    }

    /**
     * There is no range check here, whereas Bukkit rejects health below zero or above the maximum.
     */
    public void setHealth(double health) {
        this.health = health;
        if (health <= 0.0 && !(this instanceof Player)) {
            remove();
        }
    }

    public boolean isDead() {
        return health <= 0.0 || isRemoved();
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        return attribute == Attribute.MAX_HEALTH ? new AttributeInstance(MAX_HEALTH) : null;
    }
}
