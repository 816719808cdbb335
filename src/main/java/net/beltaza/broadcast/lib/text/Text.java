/*
 * Text helpers: & colour codes, {key} values, plain text, and the action bar and clickable chat
 * components sent through the player's spigot() view.
 */
package net.beltaza.broadcast.lib.text;

import java.util.Map;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;
import org.bukkit.entity.Player;

public final class Text {
    private Text() {}

    public static String chat(String raw) {
        // Turns & codes into section-sign codes, so "&aHi" becomes "§aHi".
        return ChatColor.translateAlternateColorCodes('&', raw);
    }

    /**
     * Each {key} is replaced literally, in the map's iteration order, so a value that itself
     * contains {other} may be replaced by a later entry. Keys with no value stay as written.
     */
    public static String apply(String raw, Map<String, String> values) {
        for (Map.Entry<String, String> value : values.entrySet()) {
            raw = raw.replace("{" + value.getKey() + "}", value.getValue());
        }
        return raw;
    }

    public static String strip(String raw) {
        // Codes are translated first, so both & and § codes are stripped.
        return ChatColor.stripColor(chat(raw));
    }

    public static void actionBar(Player player, String text) {
        // fromLegacyText splits coloured text into components that keep their colours.
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(chat(text)));
    }

    public static void sendLink(Player player, String label, String url, String hover) {
        // A click event is always set, with no check for an empty url, unlike sendClickable.
        send(player, label, new ClickEvent(ClickEvent.Action.OPEN_URL, url), hover);
    }

    public static void sendClickable(Player player, String label, String command, String hover) {
        // An empty command sends the label with no click action.
        send(player, label, command.isEmpty() ? null : new ClickEvent(ClickEvent.Action.RUN_COMMAND, command), hover);
    }

    private static void send(Player player, String label, ClickEvent click, String hover) {
        // Wrapping the parsed parts in one parent component applies the click and hover to the
        // whole label.
        TextComponent component = new TextComponent(TextComponent.fromLegacyText(chat(label)));
        component.setClickEvent(click);
        // Only null skips the hover; "" still sets an empty hover.
        if (hover != null) {
            component.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                    new net.md_5.bungee.api.chat.hover.content.Text(chat(hover))));
        }
        player.spigot().sendMessage(component);
    }
}
