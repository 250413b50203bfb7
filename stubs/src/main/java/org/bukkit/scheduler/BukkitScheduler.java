// Stand-in for the game server's API: not the real server. Runs repeating tasks on the server's
// main thread, counted in ticks (20 a second).
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private static final class Task {
        private final Runnable runnable;
        private final long period;
        private long nextTick;

        private Task(Runnable runnable, long nextTick, long period) {
            this.runnable = runnable;
            this.nextTick = nextTick;
            this.period = period;
        }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    /**
     * This returns nothing, unlike Bukkit's BukkitTask, so a task here cannot be cancelled.
     */
    public void runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        tasks.add(new Task(task, currentTick + Math.max(1, delay), Math.max(1, period)));
    }

    /** Advances one tick and runs each task that is due. */
    public void tick() {
        currentTick++;
        for (Task task : new ArrayList<>(tasks)) {
            if (task.nextTick <= currentTick) {
                task.nextTick += task.period;
                try {
                    task.runnable.run();
                } catch (RuntimeException e) {
                    Logger.getLogger("Server").log(Level.WARNING, "A scheduled task failed", e);
                }
            }
        }
    }
}
