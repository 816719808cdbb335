/* Stand-in for PlaceholderAPI. */
package me.clip.placeholderapi.expansion;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {
    /**
     * Registering needs no running PlaceholderAPI plugin here, unlike the real API.
     */
    public static final Map<String, PlaceholderExpansion> REGISTERED = new HashMap<>();

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() { return false; }

    public String onPlaceholderRequest(Player player, String params) { return null; }

    /** False when the identifier is taken. */
    public boolean register() { return REGISTERED.putIfAbsent(getIdentifier(), this) == null; }

    public boolean unregister() { return REGISTERED.remove(getIdentifier(), this); }
}
