/*
 * %skbroadcast_next%: the soonest group's id; %skbroadcast_next_in%: the time until its run.
 */
package net.beltaza.broadcast;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.entity.Player;

final class BroadcastPlaceholders extends PlaceholderExpansion {

    private final BroadcastPlugin plugin;

    BroadcastPlaceholders(BroadcastPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getIdentifier() { return "skbroadcast"; }

    @Override
    public String getAuthor() { return "beltaza"; }

    @Override
    public String getVersion() { return plugin.getDescription().getVersion(); }

    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override
    public boolean persist() { return true; }

    @Override
    public String onPlaceholderRequest(Player player, String params) {
        // null marks an unknown placeholder, which PlaceholderAPI leaves as written.
        if (!params.equals("next") && !params.equals("next_in")) return null;
        AnnounceGroup next = plugin.soonest();
        // With no group due, both placeholders become "" rather than "-".
        if (next == null) return "";
        return params.equals("next") ? next.id() : plugin.timeText().format(next.secondsUntilNextRun());
    }
}
