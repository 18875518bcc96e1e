// Stand-in for the Paper server API.
package org.bukkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.Entity;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public final class World {

    private static final double RAY_STEP = 0.02;

    private final String name;
    private final Map<List<Integer>, Block> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private long gameTime;

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long getGameTime() {
        return gameTime;
    }

    public void tick() {
        gameTime++;
    }

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(List.of(x, y, z), key -> new Block(this, x, y, z));
    }

    public List<Entity> getEntities() {
        return new ArrayList<>(entities);
    }

    public void addEntity(Entity entity, Location location) {
        entity.teleport(location);
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /**
     * Samples the ray every 0.02 blocks and treats any non-air block as a full cube, unlike
     * Bukkit, which walks blocks exactly and uses their collision shapes.
     */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance) {
        Vector step = direction.clone().normalize().multiply(RAY_STEP);
        Vector point = start.toVector();
        for (double distance = 0.0; distance <= maxDistance; distance += RAY_STEP) {
            Block block = blocks.get(List.of((int) Math.floor(point.getX()), (int) Math.floor(point.getY()), (int) Math.floor(point.getZ())));
            if (block != null && !block.getType().isAir()) {
                return new RayTraceResult(point, block);
            }
            point.add(step);
        }
        return null;
    }

    /**
     * Tests only each entity's location point against the box, unlike Bukkit, which checks overlap
     * with entity bounding boxes.
     */
    public List<Entity> getNearbyEntities(Location center, double dx, double dy, double dz) {
        List<Entity> nearby = new ArrayList<>();
        for (Entity entity : entities) {
            Location at = entity.getLocation();
            if (Math.abs(at.getX() - center.getX()) <= dx && Math.abs(at.getY() - center.getY()) <= dy
                    && Math.abs(at.getZ() - center.getZ()) <= dz) {
                nearby.add(entity);
            }
        }
        return nearby;
    }

    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<T> function) {
        T entity;
        try {
            entity = type.getConstructor().newInstance();
        } catch (ReflectiveOperationException exception) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), exception);
        }
        addEntity(entity, location);
        function.accept(entity);
        return entity;
    }

    /**
     * Both bodies are empty in this stub; Bukkit plays the sound and spawns the particles for
     * nearby players.
     */
    public void playSound(Location location, Sound sound, float volume, float pitch) {
    }

    public void spawnParticle(Particle particle, Location location, int count, double offsetX, double offsetY, double offsetZ, double extra) {
    }
}
