/*
 * Announcements that one ticker sends in turn; settings fall back to the group, then defaults.
 */
package net.beltaza.broadcast;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;

/**
 * Three fields change after construction: paused and nextRun, which are volatile and used without
 * locking, and turn, which only the synchronized pick() touches.
 */
public final class AnnounceGroup {
    private final String id;
    private final List<Announcement> entries;
    private final Cascade settings;
    /**
     * Starts false, so a pause does not carry over to the new groups that a later load builds.
     */
    private volatile boolean paused;
    /** Wall-clock millis of the next run, 0 when none is due. */
    private volatile long nextRun;
    private int turn;

    private AnnounceGroup(String id, List<Announcement> entries, Cascade settings) {
        this.id = id;
        this.entries = entries;
        this.settings = settings;
    }

    /** An announcement without text is logged and left out. */
    static List<AnnounceGroup> load(ConfigurationSection groups, ConfigurationSection defaults, Logger log) {
        List<AnnounceGroup> loaded = new ArrayList<>();
        // A missing groups section yields an empty list instead of failing.
        for (String id : groups == null ? List.<String>of() : groups.getKeys(false)) {
            ConfigurationSection group = groups.getConfigurationSection(id);
            // Entries come only from the group's own section, so the defaults section cannot add
            // announcements.
            ConfigurationSection announcements = new Cascade(group).section("announcements");
            List<Announcement> entries = new ArrayList<>();
            for (String key : announcements == null ? List.<String>of() : announcements.getKeys(false)) {
                // Used only in log messages: for group a and entry b it reads
                // groups.a.announcements.b.
                String path = "groups." + id + ".announcements." + key;
                // Each key is read from the entry, then its group, then defaults, so a
                // chat.padding set on the group reaches every entry that does not set its own.
                Announcement entry = Announcement.load(key,
                        new Cascade(announcements.getConfigurationSection(key), group, defaults), log, path);
                if (entry.empty()) log.warning(path + ": has no enabled channel with text in it - left out.");
                else entries.add(entry);
            }
            // A group with no usable entries is still kept, and pick() then returns null.
            loaded.add(new AnnounceGroup(id, List.copyOf(entries), new Cascade(group, defaults)));
        }
        return List.copyOf(loaded);
    }

    public String id() { return id; }

    public List<Announcement> entries() { return entries; }

    public double intervalMinutes() { return settings.number("interval", 5); }

    public boolean announceWhenEmpty() { return settings.bool("announce-when-empty", false); }

    public boolean running() { return settings.bool("enabled", true) && !paused; }

    public boolean paused() { return paused; }

    public void paused(boolean state) { paused = state; }

    public void nextRun(long millis) { nextRun = millis; }

    /**
     * Rounds up to whole seconds: 1500 ms ahead gives (1500 + 999) / 1000 = 2. A time already
     * passed gives 0, and an unset nextRun of 0 gives -1.
     */
    public long secondsUntilNextRun() {
        long next = nextRun;
        return next == 0 ? -1 : Math.max(0, (next - System.currentTimeMillis() + 999) / 1000);
    }

    public synchronized Announcement pick() {
        if (entries.isEmpty()) return null;
        // The index wraps before it is read, so it stays in range. With three entries the calls
        // return indexes 0, 1 and 2, then turn 3 becomes 0.
        turn %= entries.size();
        return entries.get(turn++);
    }
}
