/* Stand-in for the Paper API. */
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandMap;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    static Server server;

    public static Collection<? extends Player> getOnlinePlayers() { return List.copyOf(server.players); }

    /**
     * Always 20 here, whatever the server is set to, unlike Paper, which reports the configured
     * limit.
     */
    public static int getMaxPlayers() { return 20; }

    public static Player getPlayer(UUID id) {
        for (Player player : server.players) if (player.getUniqueId().equals(id)) return player;
        return null;
    }

    public static BossBar createBossBar(String title, BarColor color, BarStyle style) {
        return new BossBar(title, color, style);
    }

    public static BukkitScheduler getScheduler() { return server.scheduler; }

    public static GlobalRegionScheduler getGlobalRegionScheduler() { return server.scheduler; }

    public static CommandMap getCommandMap() { return server.commandMap; }
}
