/*
 * One announcement's channels and filters, each key read through a Cascade. Every channel is on
 * unless its enabled key says false, and sends only when it has text.
 */
package net.beltaza.broadcast;

import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;

/**
 * One immutable entry. empty() decides at load whether the entry is kept.
 */
public record Announcement(String id, List<String> worlds, String permission, String mutePermission,
        boolean chatOn, List<String> lines, int padding, String label, String hover, String url, String run,
        boolean actionBarOn, String actionBar,
        boolean titleOn, String titleText, String titleSubtitle, int fadeIn, int stay, int fadeOut,
        boolean bossBarOn, String bossText, BarColor bossColor, BarStyle bossStyle, double bossProgress,
        int bossTicks, SoundCue sound) {

    /**
     * Keys that no layer sets take these fallbacks: title 10/70/20 ticks, boss bar BLUE and SOLID
     * for 100 ticks, and "" for texts. Progress is clamped to 0..1, so 1.5 becomes 1 and -0.2
     * becomes 0. A missing sound section gives a silent cue.
     */
    static Announcement load(String id, Cascade c, Logger log, String path) {
        return new Announcement(id, c.strings("worlds"), c.string("permission", ""), c.string("mute-permission", ""),
                c.bool("chat.enabled", true), c.strings("chat.lines"), c.integer("chat.padding", 0),
                c.string("chat.label", ""), c.string("chat.hover", ""), c.string("chat.url", ""),
                c.string("chat.run", ""),
                c.bool("action-bar.enabled", true), c.string("action-bar.text", ""),
                c.bool("title.enabled", true), c.string("title.text", ""), c.string("title.subtitle", ""),
                c.integer("title.fade-in", 10), c.integer("title.stay", 70), c.integer("title.fade-out", 20),
                c.bool("boss-bar.enabled", true), c.string("boss-bar.text", ""),
                option(BarColor.class, c, "boss-bar.color", BarColor.BLUE, log, path),
                option(BarStyle.class, c, "boss-bar.style", BarStyle.SOLID, log, path),
                Math.max(0, Math.min(1, c.number("boss-bar.progress", 1))), c.integer("boss-bar.ticks", 100),
                SoundCue.from(c.section("sound"), path + ".sound", log));
    }

    /**
     * Reads the name case-insensitively with surrounding spaces trimmed, so " purple " gives
     * PURPLE. A key that is not set falls back to the fallback's own name, which always parses.
     */
    private static <E extends Enum<E>> E option(Class<E> type, Cascade c, String key, E fallback, Logger log,
            String path) {
        String name = c.string(key, fallback.name());
        try {
            return Enum.valueOf(type, name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException bad) {
            // A bad value is logged with its full path and replaced by the fallback, so one typo
            // does not stop the load.
            log.warning(path + "." + key + ": unknown value '" + name + "' - using " + fallback + ".");
            return fallback;
        }
    }

    /**
     * True when no enabled channel would show anything. Chat needs lines or a label, title needs
     * text or a subtitle, and the action bar and boss bar need their text. A sound alone does not
     * keep an entry.
     */
    boolean empty() {
        return !(chatOn && (!lines.isEmpty() || !label.isEmpty())) && !(actionBarOn && !actionBar.isEmpty())
                && !(titleOn && (!titleText.isEmpty() || !titleSubtitle.isEmpty()))
                && !(bossBarOn && !bossText.isEmpty());
    }
}
