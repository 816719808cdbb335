/*
 * A sound with volume and pitch from a config section; no section or an unknown sound is silent.
 */
package net.beltaza.broadcast;

import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

/**
 * A null sound means silence, and play then does nothing.
 */
public record SoundCue(Sound sound, float volume, float pitch) {

    public static SoundCue silent() {
        return new SoundCue(null, 0, 0);
    }

    public static SoundCue from(ConfigurationSection section, String path, Logger log) {
        if (section == null) return silent();
        String name = section.getString("sound", "");
        try {
            // The name is uppercased but not trimmed. Volume and pitch default to 1 and are
            // narrowed to float. Only an IllegalArgumentException from the lookup is caught.
            return new SoundCue(Sound.valueOf(name.toUpperCase(Locale.ROOT)),
                    (float) section.getDouble("volume", 1), (float) section.getDouble("pitch", 1));
        } catch (IllegalArgumentException unknown) {
            log.warning(path + ": unknown sound '" + name + "' - staying silent.");
            return silent();
        }
    }

    public void play(Player player) {
        // Plays the sound to this player alone, at the player's own position.
        if (sound != null) player.playSound(player, sound, volume, pitch);
    }
}
