/*
 * Extra labels for /broadcast from command-aliases, registered one tick after startup; a change
 * needs a restart.
 */
package net.beltaza.broadcast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.beltaza.broadcast.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Holds the aliases read at load. unregister removes only labels that registerAfterStartup
 * actually added.
 */
final class CommandAliases {

    private final JavaPlugin plugin;
    private final PluginCommand command;
    private final List<String> requested;
    /**
     * Filled inside the delayed task, so unregister before that tick removes nothing.
     */
    private final List<String> registered = new ArrayList<>();

    CommandAliases(JavaPlugin plugin, PluginCommand command, List<String> requested) {
        this.plugin = plugin;
        this.command = command;
        this.requested = requested;
    }

    /**
     * Blank entries are dropped and the rest are trimmed and lowercased, so " BC " becomes "bc". A
     * duplicate is kept; its second copy then finds the label taken by the first and is logged as
     * taken.
     */
    static List<String> read(ConfigurationSection yaml) {
        List<String> aliases = new ArrayList<>();
        for (String alias : yaml.getStringList("command-aliases")) {
            if (!alias.isBlank()) aliases.add(alias.trim().toLowerCase(Locale.ROOT));
        }
        return aliases;
    }

    List<String> requested() { return requested; }

    /** Each alias is a label of /broadcast; one that is taken is logged and skipped. */
    void registerAfterStartup() {
        Scheduler.later(plugin, () -> {
            for (String alias : requested) {
                // Any label already known is skipped, including broadcast itself.
                if (Bukkit.getCommandMap().getCommand(alias) != null) {
                    plugin.getLogger().warning("Command alias /" + alias + " is taken by another command - skipped.");
                    continue;
                }
                // Bukkit also adds the label under the lowercased plugin name plus ":" plus alias,
                // which unregister removes as well.
                Bukkit.getCommandMap().register(alias, plugin.getName(), command);
                registered.add(alias);
            }
        }, 1);
    }

    void unregister() {
        Map<String, Command> known = Bukkit.getCommandMap().getKnownCommands();
        for (String alias : registered) {
            // The two-argument remove drops an entry only while it still maps to this command.
            known.remove(alias, command);
            known.remove(plugin.getName().toLowerCase(Locale.ROOT) + ":" + alias, command);
        }
        // Cleared so that a second unregister does nothing.
        registered.clear();
    }
}
