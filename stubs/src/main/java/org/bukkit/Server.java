/*
 * Stand-in for the Paper server and its console: holds players, plugins, commands and the tick
 * queue, loads plugins by their plugin.yml and runs typed lines between ticks, 20 a second.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server implements CommandSender {
    public final List<String> log = new ArrayList<>();
    final List<Player> players = new ArrayList<>();
    final BukkitScheduler scheduler = new BukkitScheduler();
    final CommandMap commandMap = new CommandMap();
    private final PluginManager pluginManager = new PluginManager();
    private final File folder;

    public Server(File folder) {
        this.folder = folder;
        Bukkit.server = this;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("."));
        for (String arg : args) {
            if (arg.equals("--papi")) server.enablePlaceholderApi();
            else server.load(new File(arg));
        }
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(server::tick, 50, 50, TimeUnit.MILLISECONDS);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            try {
                String[] words = line.trim().split(" +");
                if (words[0].equals("wait")) Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
                else if (!server.run(server, line)) System.exit(0);
            } catch (RuntimeException problem) {
                System.out.println("Could not run '" + line + "': " + problem);
            }
        }
        server.run(server, "stop");
        System.exit(0);
    }

    /** Runs a console line as the sender, between ticks; false after stop. */
    public synchronized boolean run(CommandSender sender, String line) {
        String rest = line.stripLeading();
        String[] words = rest.trim().split(" +", 3);
        Player player = getPlayerExact(words.length > 1 ? words[1] : "");
        switch (words[0]) {
            case "" -> { }
            case "stop" -> {
                // Stop only calls onDisable on each plugin, in hash-map order; unlike Paper, it
                // cancels no tasks and unregisters no listeners.
                for (Object plugin : pluginManager.plugins.values()) {
                    if (plugin instanceof JavaPlugin java) java.onDisable();
                }
                return false;
            }
            case "join" -> players.add(new Player(words[1], new World(words.length > 2 ? words[2] : "world")));
            case "quit" -> {
                pluginManager.callEvent(new PlayerQuitEvent(player));
                player.online = false;
                players.remove(player);
            }
            case "op" -> player.op = true;
            case "perm" -> player.permissions.put(words[2].split(" ")[0], words[2].endsWith("true"));
            case "vanish" -> player.setMetadata("vanished", new MetadataValue(true));
            case "as" -> run(player, rest.substring(2).stripLeading().substring(words[1].length()));
            case "tab" -> sender.sendMessage(String.valueOf(commandMap.tabComplete(sender,
                    rest.substring(3).stripLeading().replaceFirst("^/", ""))));
            default -> commandMap.dispatch(sender, rest.trim().replaceFirst("^/", ""));
        }
        return true;
    }

    public JavaPlugin load(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        PluginDescriptionFile description = new PluginDescriptionFile();
        description.loadFromString(new String(loader.findResource("plugin.yml").openStream().readAllBytes()));
        // The plugin is enabled straight after construction, with no onLoad call and no dependency
        // ordering as Paper does.
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getString("main")).getConstructor().newInstance();
        plugin.init(this, description, new File(folder, "plugins/" + description.getName()));
        for (String name : description.getConfigurationSection("commands").getKeys(false)) {
            plugin.commands.put(name, new PluginCommand(name));
        }
        pluginManager.plugins.put(description.getName(), plugin);
        plugin.onEnable();
        // Commands reach the command map only after onEnable returns, whereas Paper registers them
        // before enabling the plugin.
        for (PluginCommand command : plugin.commands.values()) {
            commandMap.register(command.getName(), description.getName(), command);
        }
        return plugin;
    }

    /**
     * Only makes the name PlaceholderAPI show up in the plugin manager; the entry is a bare Plugin
     * with nothing else behind it.
     */
    public void enablePlaceholderApi() { pluginManager.plugins.put("PlaceholderAPI", () -> "PlaceholderAPI"); }

    public synchronized void tick() { scheduler.tick(); }

    public PluginManager getPluginManager() { return pluginManager; }

    public Player getPlayerExact(String name) {
        for (Player player : players) if (player.getName().equalsIgnoreCase(name)) return player;
        return null;
    }

    @Override
    public void sendMessage(String message) { System.out.println("[console] " + message); }

    @Override
    public String getName() { return "CONSOLE"; }

    @Override
    public boolean hasPermission(String permission) { return true; }
}
