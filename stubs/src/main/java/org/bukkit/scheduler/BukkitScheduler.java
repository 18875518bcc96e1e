// Stand-in for the Paper server API.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.plugin.java.JavaPlugin;

public final class BukkitScheduler {

    private final Map<Integer, Task> tasks = new TreeMap<>();
    private int nextId = 1;
    private long currentTick;

    public int scheduleSyncRepeatingTask(JavaPlugin plugin, Runnable task, long delay, long period) {
        tasks.put(nextId, new Task(task, currentTick + Math.max(1L, delay), Math.max(1L, period)));
        return nextId++;
    }

    public int runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        tasks.put(nextId, new Task(task, currentTick + Math.max(1L, delay), 0L));
        return nextId++;
    }

    public void cancelTask(int taskId) {
        tasks.remove(taskId);
    }

    /**
     * Time moves only when tick is called, and each call advances one tick and runs due tasks in
     * id order.
     */
    public void tick() {
        currentTick++;
        for (Integer id : new ArrayList<>(tasks.keySet())) {
            Task task = tasks.get(id);
            if (task == null || task.nextRun > currentTick) {
                continue;
            }
            if (task.period == 0L) {
                tasks.remove(id);
            } else {
                task.nextRun += task.period;
            }
            task.runnable.run();
        }
    }

    private static final class Task {
        private final Runnable runnable;
        private long nextRun;
        private final long period;

        private Task(Runnable runnable, long nextRun, long period) {
            this.runnable = runnable;
            this.nextRun = nextRun;
            this.period = period;
        }
    }
}
