// Stand-in for the Paper server API.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

public class Entity {

    private final UUID uniqueId = UUID.randomUUID();
    private final String type;
    private final double height;
    private final double width;
    private Location location;
    private Vector velocity = new Vector(0, 0, 0);
    private boolean removed;

    public Entity(String type, double height, double width) {
        this.type = type;
        this.height = height;
        this.width = width;
    }

    public String getType() {
        return type;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    /**
     * The location is null until the first teleport, so this and getWorld throw before then.
     */
    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    /**
     * Always returns true and only copies the location.
     */
    public boolean teleport(Location location) {
        this.location = location.clone();
        return true;
    }

    public double getHeight() {
        return height;
    }

    public double getWidth() {
        return width;
    }

    public Vector getVelocity() {
        return velocity.clone();
    }

    public void setVelocity(Vector velocity) {
        this.velocity = velocity.clone();
    }

    public boolean isRemoved() {
        return removed;
    }

    public void remove() {
        removed = true;
        getWorld().removeEntity(this);
    }
}
