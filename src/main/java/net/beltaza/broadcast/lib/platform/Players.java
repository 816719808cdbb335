/*
 * Provides helpers for acting on and listing online players. each hands every player to Scheduler
 * for that player's own context. canSee and visibleNames filter players by what a sender may see,
 * and a non-player sender such as the console sees everyone.
 */
package net.beltaza.broadcast.lib.platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class Players {
    private Players() {}

    public static void each(Plugin plugin, Consumer<Player> action) {
        // Iterate over a snapshot so the online set may change meanwhile
        for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
            // The action is queued through Scheduler.atEntity rather than run inline, so it may
            // run after each returns.
            Scheduler.atEntity(plugin, player, () -> action.accept(player));
        }
    }

    public static boolean canSee(CommandSender viewer, Player target) {
        if (!(viewer instanceof Player player)) {
            return true;
        }
        return player.canSee(target);
    }

    public static List<String> visibleNames(CommandSender viewer) {
        return visibleNames(viewer, "");
    }

    public static List<String> visibleNames(CommandSender viewer, String prefix) {
        // A null prefix acts as an empty one and matches every name. Matching ignores case under a
        // fixed locale, so "st" matches "Steve".
        String lowerPrefix = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (!canSee(viewer, player)) {
                continue;
            }
            String name = player.getName();
            if (name.toLowerCase(Locale.ROOT).startsWith(lowerPrefix)) {
                names.add(name);
            }
        }
        return names;
    }
}
