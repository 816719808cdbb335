/*
 * Runs tasks on Folia's entity and global region schedulers, or on Paper's Bukkit scheduler.
 */
package net.beltaza.broadcast.lib.platform;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public final class Scheduler {
    private Scheduler() {}

    public interface Task {
        void cancel();
    }

    public static boolean folia() {
        try {
            return Class.forName("io.papermc.paper.threadedregions.RegionizedServer") != null;
        } catch (ClassNotFoundException absent) {
            return false;
        }
    }

    public static void atEntity(Plugin plugin, Entity entity, Runnable action) {
        if (folia()) entity.getScheduler().run(plugin, task -> action.run(), null);
        else Bukkit.getScheduler().runTask(plugin, action);
    }

    public static Task timer(Plugin plugin, Runnable action, long delay, long period) {
        if (folia()) {
            return Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, task -> action.run(), delay,
                    period)::cancel;
        }
        return Bukkit.getScheduler().runTaskTimer(plugin, action, delay, period)::cancel;
    }

    public static Task later(Plugin plugin, Runnable action, long delay) {
        if (folia()) return Bukkit.getGlobalRegionScheduler().runDelayed(plugin, task -> action.run(), delay)::cancel;
        return Bukkit.getScheduler().runTaskLater(plugin, action, delay)::cancel;
    }
}
