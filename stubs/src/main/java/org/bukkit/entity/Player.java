/* Stand-in for the Paper API: a player who prints and keeps, one line each, what it receives. */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.metadata.MetadataValue;

public class Player implements CommandSender, Entity {
    public final List<String> received = new ArrayList<>();
    public final Map<String, Boolean> permissions = new HashMap<>();
    public boolean op;
    public boolean online = true;
    private final String name;
    private final World world;
    private final UUID id = UUID.randomUUID();
    private final Map<String, List<MetadataValue>> metadata = new HashMap<>();

    public Player(String name, World world) {
        this.name = name;
        this.world = world;
    }

    public void receive(String kind, String text) {
        received.add("[" + name + "] " + kind + ": " + text);
        System.out.println(received.get(received.size() - 1));
    }

    @Override
    public String getName() { return name; }

    public UUID getUniqueId() { return id; }

    public World getWorld() { return world; }

    public boolean isOnline() { return online; }

    @Override
    public boolean hasPermission(String permission) { return permissions.getOrDefault(permission, op); }

    public boolean isPermissionSet(String permission) { return permissions.containsKey(permission); }

    /** A vanished player is hidden from the others. */
    public boolean canSee(Player other) { return other == this || other.getMetadata("vanished").isEmpty(); }

    public List<MetadataValue> getMetadata(String key) { return metadata.getOrDefault(key, List.of()); }

    /**
     * Replaces any earlier value for the key; Paper keeps one value per owning plugin.
     */
    public void setMetadata(String key, MetadataValue value) { metadata.put(key, List.of(value)); }

    @Override
    public EntityScheduler getScheduler() {
        // The retired callback is ignored and the task runs next tick even after the player quits;
        // Paper returns null for a removed entity and calls retired.
        return (plugin, task, retired) -> Bukkit.getScheduler().schedule(task, 1, 0);
    }

    @Override
    public void sendMessage(String message) { receive("chat", message); }

    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        receive("title", title + " | " + subtitle + " (" + fadeIn + ", " + stay + ", " + fadeOut + ")");
    }

    public void playSound(Entity entity, Sound sound, float volume, float pitch) {
        receive("sound", sound + " " + volume + " " + pitch);
    }

    public Spigot spigot() { return new Spigot(); }

    /** Components show as legacy text with their click action and hover text. */
    public class Spigot {
        public void sendMessage(BaseComponent... components) { sendMessage(ChatMessageType.CHAT, components); }

        public void sendMessage(ChatMessageType type, BaseComponent... components) {
            String text = BaseComponent.toLegacyText(components);
            for (BaseComponent part : components) {
                if (part.getClickEvent() != null) text += " " + part.getClickEvent();
                if (part.getHoverEvent() != null) text += " " + part.getHoverEvent().getContents();
            }
            receive(type == ChatMessageType.ACTION_BAR ? "action bar" : "chat", text);
        }
    }
}
