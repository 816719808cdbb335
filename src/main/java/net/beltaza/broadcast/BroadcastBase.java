/*
 * Plugin lifecycle: loads config.yml, then start; stop on disable.
 */
package net.beltaza.broadcast;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public abstract class BroadcastBase extends JavaPlugin {

    private final Config config = new Config();

    @Override
    public void onEnable() {
        config.load(false);
        start();
    }

    @Override
    public void onDisable() {
        stop();
    }

    protected abstract void start();

    protected abstract void stop();

    public Config config() { return config; }

    /** The parsed config.yml, empty until a load succeeds. */
    public final class Config {
        private volatile YamlConfiguration yaml = new YamlConfiguration();

        public YamlConfiguration yaml() { return yaml; }

        /** Writes the bundled config.yml when it is missing; a failed read keeps the last good one. */
        public void load(boolean reload) {
            File file = new File(getDataFolder(), "config.yml");
            if (!file.exists()) saveResource("config.yml", false);
            YamlConfiguration loaded = new YamlConfiguration();
            try {
                loaded.load(file);
                yaml = loaded;
            } catch (Exception problem) {
                getLogger().severe("config.yml could not be loaded: " + problem.getMessage()
                        + (reload ? " - the last good config stays." : " - using defaults."));
            }
        }
    }
}
