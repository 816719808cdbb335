/*
 * Seconds as "1h 2m 5s" with the time-format unit words; leading zero units are left out.
 */
package net.beltaza.broadcast;

import org.bukkit.configuration.ConfigurationSection;

public final class TimeText {
    private final String hours;
    private final String minutes;
    private final String seconds;

    public TimeText(ConfigurationSection section) {
        Cascade words = new Cascade(section);
        hours = words.string("hours", "h");
        minutes = words.string("minutes", "m");
        seconds = words.string("seconds", "s");
    }

    public String format(long total) {
        StringBuilder out = new StringBuilder();
        if (total >= 3600) out.append(total / 3600).append(hours).append(' ');
        if (total >= 60) out.append(total / 60 % 60).append(minutes).append(' ');
        return out.append(total % 60).append(seconds).toString();
    }
}
