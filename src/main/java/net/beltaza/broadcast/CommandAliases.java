/*
 * Extra labels for /broadcast from command-aliases, registered one tick after startup; a change
 * needs a restart.
 */
package net.beltaza.broadcast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.beltaza.broadcast.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.java.JavaPlugin;

final class CommandAliases {

    private final JavaPlugin plugin;
    private final PluginCommand command;
    private final List<String> requested;
    private final List<Command> registered = new ArrayList<>();

    CommandAliases(JavaPlugin plugin, PluginCommand command, List<String> requested) {
        this.plugin = plugin;
        this.command = command;
        this.requested = requested;
    }

    /** The configured aliases, trimmed and in lower case, blanks dropped. */
    static List<String> read(ConfigurationSection yaml) {
        List<String> aliases = new ArrayList<>();
        for (String alias : yaml.getStringList("command-aliases")) {
            if (!alias.isBlank()) aliases.add(alias.trim().toLowerCase(Locale.ROOT));
        }
        return aliases;
    }

    List<String> requested() { return requested; }

    /** Each alias runs and tab-completes /broadcast; one that is taken is logged and skipped. */
    void registerAfterStartup() {
        Scheduler.later(plugin, () -> {
            for (String alias : requested) {
                if (Bukkit.getCommandMap().getCommand(alias) != null) {
                    plugin.getLogger().warning("Command alias /" + alias + " is taken by another command - skipped.");
                    continue;
                }
                Command forward = new Command(alias) {
                    @Override
                    public boolean execute(CommandSender sender, String label, String[] args) {
                        return command.execute(sender, label, args);
                    }

                    @Override
                    public List<String> tabComplete(CommandSender sender, String label, String[] args) {
                        return command.tabComplete(sender, label, args);
                    }
                };
                Bukkit.getCommandMap().register(plugin.getName(), forward);
                registered.add(forward);
            }
        }, 1);
    }

    void unregister() {
        for (Command alias : registered) {
            Bukkit.getCommandMap().getKnownCommands().remove(alias.getName(), alias);
            Bukkit.getCommandMap().getKnownCommands().remove(plugin.getName().toLowerCase(Locale.ROOT) + ":" + alias.getName(), alias);
        }
        registered.clear();
    }
}
