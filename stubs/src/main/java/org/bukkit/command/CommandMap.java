/* Stand-in for the Paper API. */
package org.bukkit.command;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CommandMap {
    private final Map<String, Command> known = new HashMap<>();

    public Map<String, Command> getKnownCommands() { return known; }

    public Command getCommand(String label) { return known.get(label.toLowerCase(Locale.ROOT)); }

    /**
     * The fallbackPrefix is ignored: no prefix:label alias is added as in Paper, and a taken label
     * just returns false.
     */
    public boolean register(String label, String fallbackPrefix, Command command) {
        return known.putIfAbsent(label.toLowerCase(Locale.ROOT), command) == null;
    }

    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split(" +");
        Command command = getCommand(words[0]);
        if (command == null) sender.sendMessage("Unknown command: " + words[0]);
        return command != null && command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    public List<String> tabComplete(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ", -1);
        Command command = getCommand(words[0]);
        if (command == null) return null;
        return command.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
