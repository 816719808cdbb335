/*
 * Runs tasks on Folia's entity and global region schedulers, or on Paper's Bukkit scheduler.
 */
package net.beltaza.broadcast.lib.platform;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public final class Scheduler {
    /**
     * Folia is detected once, when the class loads, by whether the RegionizedServer class file is
     * on the server's class path. Every method branches on this flag.
     */
    private static final boolean FOLIA =
            Bukkit.class.getClassLoader().getResource("io/papermc/paper/threadedregions/RegionizedServer.class") != null;

    private Scheduler() {}

    public interface Task {
        void cancel();
    }

    public static boolean folia() {
        return FOLIA;
    }

    public static void atEntity(Plugin plugin, Entity entity, Runnable action) {
        // The null retired callback means nothing runs if the entity is removed before the task;
        // the returned task is dropped.
        if (FOLIA) entity.getScheduler().run(plugin, task -> action.run(), null);
        else Bukkit.getScheduler().runTask(plugin, action);
    }

    /**
     * Both branches wrap the platform task's cancel as a Task, so callers cancel the same way on
     * either server. Folia rejects a delay or period below 1 tick.
     */
    public static Task timer(Plugin plugin, Runnable action, long delay, long period) {
        if (FOLIA) {
            return Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, task -> action.run(), delay,
                    period)::cancel;
        }
        return Bukkit.getScheduler().runTaskTimer(plugin, action, delay, period)::cancel;
    }

    public static Task later(Plugin plugin, Runnable action, long delay) {
        // As in timer, Folia needs a delay of at least 1 tick.
        if (FOLIA) return Bukkit.getGlobalRegionScheduler().runDelayed(plugin, task -> action.run(), delay)::cancel;
        return Bukkit.getScheduler().runTaskLater(plugin, action, delay)::cancel;
    }
}
