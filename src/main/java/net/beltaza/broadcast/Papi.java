/*
 * PlaceholderAPI calls, kept apart so that its classes load only when used.
 */
package net.beltaza.broadcast;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.entity.Player;

final class Papi {
    private Papi() {}

    static String apply(Player player, String text) {
        return PlaceholderAPI.setPlaceholders(player, text);
    }
}
