/* Stand-in for the Paper API: tells each viewer when it is shown and removed. */
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

public class BossBar {
    private final String title;
    private final String look;
    private final List<Player> players = new ArrayList<>();
    private double progress = 1.0;

    public BossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
        look = " (" + color + ", " + style + ", ";
    }

    /**
     * Accepts any value, while Paper rejects progress outside 0 to 1 with an
     * IllegalArgumentException.
     */
    public void setProgress(double progress) { this.progress = progress; }

    public void addPlayer(Player player) {
        players.add(player);
        player.receive("boss bar", title + look + progress + ")");
    }

    public void removeAll() {
        for (Player player : players) player.receive("boss bar removed", title);
        players.clear();
    }
}
