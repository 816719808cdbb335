/* Stand-in for the Paper API. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.Objects;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/**
 * Reads the whole file and parses it with SnakeYAML into one map. An empty document gives an empty
 * map, and a non-map top level fails as InvalidConfigurationException.
 */
public class YamlConfiguration extends ConfigurationSection {

    public void load(File file) throws IOException, InvalidConfigurationException {
        loadFromString(Files.readString(file.toPath()));
    }

    public void loadFromString(String contents) throws InvalidConfigurationException {
        try {
            map = Objects.requireNonNullElse((Map<?, ?>) new Yaml().load(contents), Map.of());
        } catch (YAMLException | ClassCastException problem) {
            throw new InvalidConfigurationException(problem.getMessage());
        }
    }
}
