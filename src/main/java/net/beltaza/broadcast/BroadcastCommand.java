/*
 * /broadcast <text> and the admin sub-commands. A refusal or an unknown name answers its message
 * and plays the error sound to a player.
 */
package net.beltaza.broadcast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.beltaza.broadcast.lib.platform.Players;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Every branch returns true, so Bukkit never prints the command's usage line from plugin.yml; a
 * refusal sends its own "usage" message instead.
 */
final class BroadcastCommand implements CommandExecutor, TabCompleter {

    /**
     * A first word that matches one of these is always taken as the sub-command and needs the
     * admin permission. So "/broadcast list of rules" runs list rather than sending that text.
     */
    private static final List<String> SUBCOMMANDS = List.of("reload", "list", "pause", "resume", "send");

    private final BroadcastPlugin plugin;

    BroadcastCommand(BroadcastPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Lowercased, so "/broadcast RELOAD" still reaches reload.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        // Kept as typed. send compares it case-insensitively, and group lookup is left to
        // plugin.group.
        String name = args.length > 1 ? args[1] : "";
        boolean admin = SUBCOMMANDS.contains(sub);
        // This check runs before the permission check, so anyone who sends no arguments gets the
        // usage message.
        if (args.length == 0) return refuse(sender, "usage", Map.of());
        // Text needs the use permission and sub-commands need the admin permission. Either
        // permission set to "" lets everyone through.
        if (!Perms.permits(sender, admin ? plugin.adminPermission() : plugin.usePermission())) {
            return refuse(sender, "no-permission", Map.of());
        }
        if (!admin) {
            // All arguments are re-joined with single spaces, so "/broadcast hello &aworld" sends
            // "hello &aworld".
            plugin.broadcastNow(String.join(" ", args), sender);
        } else if (sub.equals("reload")) {
            plugin.reload();
            plugin.send(sender, "reloaded");
            if (plugin.aliasesNeedRestart()) plugin.send(sender, "aliases-restart");
        } else if (sub.equals("list")) {
            // The soonest group feeds the header line; "-" shows for both its id and its time when
            // no group is due.
            AnnounceGroup next = plugin.soonest();
            plugin.send(sender, "list", Map.of("enabled", plugin.masterEnabled() ? "on" : "off",
                    "next", next == null ? "-" : next.id(), "time", timeToNext(next)));
            for (AnnounceGroup group : plugin.groups()) {
                // Paused takes precedence over every other state. Otherwise a group shows running
                // only if it is enabled and the master switch is on, so a group disabled in config
                // shows off.
                String state = group.paused() ? "paused"
                        : group.running() && plugin.masterEnabled() ? "running" : "off";
                plugin.send(sender, "list-group", Map.of("group", group.id(), "state", state,
                        "count", String.valueOf(group.entries().size()), "time", timeToNext(group)));
            }
        } else if (sub.equals("send")) {
            // The first match in group order, then entry order, wins. It is delivered at once
            // without touching the group's turn, schedule or paused state.
            for (AnnounceGroup group : plugin.groups()) {
                for (Announcement entry : group.entries()) {
                    if (entry.id().equalsIgnoreCase(name)) {
                        plugin.deliver(entry, plugin.baseValues(group, entry), sender);
                        return true;
                    }
                }
            }
            return refuse(sender, "unknown-announcement", Map.of("announcement", name));
        } else {
            // Only pause and resume reach this branch, since every other admin sub-command is
            // handled above; pause(group, false) resumes.
            AnnounceGroup group = plugin.group(name);
            if (group == null) return refuse(sender, "unknown-group", Map.of("group", name));
            plugin.pause(group, sub.equals("pause"));
            plugin.send(sender, sub.equals("pause") ? "paused" : "resumed", Map.of("group", group.id()));
        }
        return true;
    }

    private String timeToNext(AnnounceGroup group) {
        // A missing group and an unscheduled one (-1) both show "-". 900 seconds formats as "15m
        // 0s" with the default unit words.
        long seconds = group == null ? -1 : group.secondsUntilNextRun();
        return seconds < 0 ? "-" : plugin.timeText().format(seconds);
    }

    private boolean refuse(CommandSender sender, String key, Map<String, String> values) {
        plugin.send(sender, key, values);
        // Only players hear the error sound; the console gets just the message.
        if (sender instanceof Player player) plugin.errorSound().play(player);
        return true;
    }

    /** Sub-commands, group and announcement ids for admins, else the players the sender can see. */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // The word being typed, lowercased for the prefix match. It is "" when nothing is typed
        // yet, which matches every option.
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        // Set only while the second word is typed, so names are offered for "/broadcast pause
        // <name>" and not for later words.
        String sub = args.length == 2 ? args[0].toLowerCase(Locale.ROOT) : "";
        List<String> options = new ArrayList<>();
        if (Perms.permits(sender, plugin.adminPermission())) {
            if (args.length == 1) options.addAll(SUBCOMMANDS);
            if (sub.equals("pause") || sub.equals("resume")) plugin.groups().forEach(group -> options.add(group.id()));
            if (sub.equals("send")) plugin.allAnnouncements().forEach(entry -> options.add(entry.id()));
        }
        // This check runs before filtering. An admin typing "x" as the first word therefore gets
        // an empty list rather than player names.
        if (options.isEmpty()) return Players.visibleNames(sender, last);
        options.removeIf(option -> !option.toLowerCase(Locale.ROOT).startsWith(last));
        return options;
    }
}
