/*
 * Resolves one config key against an ordered stack of sections, so a specific section such as an
 * announcement's own can override shared defaults key by key.
 */
package net.beltaza.broadcast;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Layered lookup of config values: the first layer that contains a key wins, otherwise the
 * fallback is returned. {@code null} layers are skipped.
 */
final class Cascade {

    /**
     * Layer order follows the constructor arguments, and null arguments leave no entry.
     */
    private final List<ConfigurationSection> layers = new ArrayList<>(3);

    /** Layers from top down: the most specific first, the most general last. */
    Cascade(ConfigurationSection... topDown) {
        for (ConfigurationSection layer : topDown) if (layer != null) layers.add(layer);
    }

    /** First non-null value from the top, or the fallback. */
    String string(String key, String fallback) {
        for (ConfigurationSection layer : layers) {
            // A layer whose value has no string form yields null here and falls through to lower
            // layers, unlike the other getters.
            if (layer.contains(key)) {
                String value = layer.getString(key);
                if (value != null) return value;
            }
        }
        return fallback;
    }

    boolean bool(String key, boolean fallback) {
        for (ConfigurationSection layer : layers) {
            // The first layer that contains the key decides; if its value is not a boolean, the
            // fallback is returned rather than a lower layer's value.
            if (layer.contains(key)) return layer.getBoolean(key, fallback);
        }
        return fallback;
    }

    int integer(String key, int fallback) {
        for (ConfigurationSection layer : layers) {
            if (layer.contains(key)) return layer.getInt(key, fallback);
        }
        return fallback;
    }

    double number(String key, double fallback) {
        for (ConfigurationSection layer : layers) {
            if (layer.contains(key)) return layer.getDouble(key, fallback);
        }
        return fallback;
    }

    List<String> strings(String key) {
        for (ConfigurationSection layer : layers) {
            // The top layer holding the key supplies the whole list; lists are not merged across
            // layers.
            if (layer.contains(key)) return layer.getStringList(key);
        }
        return List.of();
    }

    /** The section of the topmost layer that has one, or {@code null}. */
    ConfigurationSection section(String key) {
        for (ConfigurationSection layer : layers) {
            // Uses getConfigurationSection instead of contains, so a plain value at this key in a
            // higher layer does not hide a section below.
            ConfigurationSection found = layer.getConfigurationSection(key);
            if (found != null) return found;
        }
        return null;
    }
}
