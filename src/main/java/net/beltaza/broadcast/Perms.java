/*
 * Permission checks; an empty permission lets everyone through and mutes nobody.
 */
package net.beltaza.broadcast;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

final class Perms {
    private Perms() {}

    static boolean permits(CommandSender sender, String perm) {
        return perm.isEmpty() || sender.hasPermission(perm);
    }

    /** Strict counts only a permission set on the player, so an op is not muted by being op. */
    static boolean has(Player player, String perm, boolean strict) {
        if (perm.isEmpty()) return false;
        return (!strict || player.isPermissionSet(perm)) && player.hasPermission(perm);
    }
}
