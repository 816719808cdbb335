/* Stand-in for the Paper API: one tick queue behind both schedulers. */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler implements GlobalRegionScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long now;

    public Task schedule(Consumer<? super Task> body, long delay, long period) {
        Task task = new Task();
        task.body = body;
        task.due = now + Math.max(1, delay);
        task.period = period;
        tasks.add(task);
        return task;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return runTaskLater(plugin, task, 1); }

    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(run -> task.run(), delay, 0);
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        // A period of 0 runs the task only once here; Paper's Bukkit scheduler runs it every tick.
        return schedule(run -> task.run(), delay, period);
    }

    @Override
    public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, long delay) {
        return schedule(task, delay, 0);
    }

    @Override
    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long delay, long period) {
        return schedule(task, delay, period);
    }

    public void tick() {
        now++;
        for (Task task : List.copyOf(tasks)) {
            if (task.cancelled || task.due > now) continue;
            task.due += task.period;
            task.cancelled = task.period == 0;
            // An exception from a task leaves tick and skips the remaining tasks; Paper logs it
            // and runs the rest.
            task.body.accept(task);
        }
        tasks.removeIf(task -> task.cancelled);
    }

    public static final class Task implements BukkitTask, ScheduledTask {
        private Consumer<? super Task> body;
        private long due;
        private long period;
        private boolean cancelled;

        @Override
        public void cancel() { cancelled = true; }
    }
}
