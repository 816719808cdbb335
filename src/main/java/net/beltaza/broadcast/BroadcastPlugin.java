/*
 * Reads the config into announcement groups, an instant announcement and a handful of settings,
 * then runs one repeating timer per running group. Each timer calls fire, which picks an
 * announcement and passes it to deliver. deliver snapshots the online players, hops onto each
 * player's scheduler to filter them and send chat, action bar, title, boss bar and sound, and can
 * report the reached count later. Boss bars are tracked by player UUID so that a newer bar, a quit
 * or a reload can remove the old one. Reload and stop cancel tickers and clear bars before
 * anything else, and arm must run after applyConfig because it reads the freshly loaded groups and
 * master switch.
 */
package net.beltaza.broadcast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.beltaza.broadcast.lib.platform.Scheduler;
import net.beltaza.broadcast.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.metadata.MetadataValue;

/**
 * Broadcast plugin: loads announcement groups, runs one ticker per group and delivers
 * announcements (and the instant {@code /broadcast <text>}) through one shared
 * {@link #deliver delivery pipeline}. Every touch of a recipient runs on its
 * {@code atEntity} scheduler, so delivery works on Paper as well as Folia.
 */
public final class BroadcastPlugin extends BroadcastBase implements Listener {

    /** All configured groups; immutable once loaded and so safe to read. */
    private volatile List<AnnounceGroup> groups = List.of();
    /** The running tickers by group ID, so that each can be cancelled on its own. */
    private final Map<String, Scheduler.Task> tickers = new ConcurrentHashMap<>();
    /** The boss bar shown to each player, to clean up when the player quits. */
    private final Map<UUID, BossBar> bars = new ConcurrentHashMap<>();
    /** The announcement for {@code /broadcast <text>}; loaded again on every reload. */
    private volatile Announcement instant;
    /** Master switch: {@code false} starts no group tickers. */
    private volatile boolean enabled;
    /**
     * Prepended to every messages.* text in send; it is not added to announcements.
     */
    private volatile String livePrefix = "";
    /**
     * When true, deliver writes one plain-text line per delivery to the server log.
     */
    private volatile boolean logToConsole;
    /**
     * Gates PlaceholderAPI expansion in render; a failure switches it off until the next
     * applyConfig.
     */
    private volatile boolean papiText;
    /**
     * Passed to Perms.has when checking an announcement's mute permission.
     */
    private boolean strictPermissions = true;
    /** Delay of the sent feedback to the sender, in ticks. */
    private int feedbackDelayTicks = 20;
    private String usePermission = "";
    private String adminPermission = "";
    private SoundCue errorSound = SoundCue.silent();
    private TimeText timeText = new TimeText(null);
    /**
     * Makes sure the PlaceholderAPI failure warning is logged at most once per config load.
     */
    private volatile boolean warnedPapi;
    /** Held as Object so that the expansion class need not load without PlaceholderAPI. */
    private Object placeholders;
    /** Extra command aliases for {@code /broadcast}. */
    private CommandAliases aliases;

    @Override
    protected void start() {
        // Runs first so that groups, enabled and instant are set before arm and the startup log
        // read them.
        applyConfig();
        // getCommand returns null when the command is not declared in plugin.yml, so executor
        // wiring is skipped then.
        if (getCommand("broadcast") != null) {
            BroadcastCommand executor = new BroadcastCommand(this);
            getCommand("broadcast").setExecutor(executor);
            getCommand("broadcast").setTabCompleter(executor);
        }
        // The aliases read here are kept as the requested set; aliasesNeedRestart later compares
        // the current config against them.
        aliases = new CommandAliases(this, getCommand("broadcast"), CommandAliases.read(config().yaml()));
        aliases.registerAfterStartup();
        getServer().getPluginManager().registerEvents(this, this);
        arm();
        registerPlaceholders();
        // Counts entries in every group, paused or not, for the startup log only.
        int annCount = 0;
        for (AnnounceGroup g : groups) annCount += g.entries().size();
        getLogger().info("Announcements " + (enabled ? "armed" : "disabled")
                + " - " + groups.size() + " group(s), " + annCount + " announcement(s)"
                + (Scheduler.folia() ? ", per-region delivery" : "") + ".");
    }

    @Override
    protected void stop() {
        // Tickers are cancelled before bars are cleared, so no fire call can show a new bar after
        // the clear.
        cancelTickers();
        clearBars();
        unregisterPlaceholders();
        if (aliases != null) aliases.unregister();
    }

    /**
     * Whether the aliases in the current config differ from those requested at startup; such a
     * change only takes effect after a restart.
     */
    public boolean aliasesNeedRestart() {
        // True only when aliases were set up and the alias list read from the live yaml differs
        // from the startup list.
        return aliases != null && !aliases.requested().equals(CommandAliases.read(config().yaml()));
    }

    /**
     * Reloads the config from disk and rebuilds tickers, boss bars and the PlaceholderAPI
     * expansion.
     */
    public void reload() {
        // Old tickers hold the old group objects, so they are cancelled before the config is
        // replaced; cancelTickers also clears their nextRun.
        cancelTickers();
        clearBars();
        config().load(true);
        applyConfig();
        arm();
        // The expansion is re-registered so that a changed placeholderapi flag takes effect.
        unregisterPlaceholders();
        registerPlaceholders();
    }

    // --- Config ---------------------------------------------------------------------------------

    private void applyConfig() {
        ConfigurationSection yaml = config().yaml();
        enabled = yaml.getBoolean("enabled", true);
        livePrefix = yaml.getString("prefix", "");
        logToConsole = yaml.getBoolean("log-to-console", false);
        strictPermissions = yaml.getBoolean("permissions.strict-permission-check", true);
        usePermission = yaml.getString("permissions.use", "skbroadcast.use").trim();
        adminPermission = yaml.getString("permissions.admin", "skbroadcast.admin").trim();
        // Clamped to 1..200 ticks; for example 0 becomes 1 and 500 becomes 200.
        feedbackDelayTicks = Math.min(200, Math.max(1, yaml.getInt("feedback-delay-ticks", 20)));
        errorSound = SoundCue.from(yaml.getConfigurationSection("sounds.error"),
                "sounds.error", getLogger());
        timeText = new TimeText(yaml.getConfigurationSection("time-format"));
        // Expansion needs both the config flag and an installed PlaceholderAPI plugin.
        papiText = yaml.getBoolean("parse-placeholders", true)
                && getServer().getPluginManager().getPlugin("PlaceholderAPI") != null;
        // Reset so that a failure after this reload is logged again.
        warnedPapi = false;
        groups = AnnounceGroup.load(yaml.getConfigurationSection("groups"),
                yaml.getConfigurationSection("defaults"), getLogger());
        // The instant section is the top layer and defaults the fallback, so any key missing from
        // instant comes from defaults.
        instant = Announcement.load("instant", new Cascade(
                yaml.getConfigurationSection("instant"), yaml.getConfigurationSection("defaults")),
                getLogger(), "instant");
        // The announcement is kept even when empty; it only triggers a warning.
        if (instant.empty()) {
            getLogger().warning("instant: has no enabled channel with text in it - "
                    + "/broadcast <text> would send nothing.");
        }
    }

    /** Starts the ticker of each running group; the first run comes one interval later. */
    private void arm() {
        if (!enabled) return;
        for (AnnounceGroup group : groups) {
            if (!group.running()) continue;
            // Converts minutes to ticks with a floor of 20 ticks; for example 2.5 minutes gives
            // 2.5*60*20 = 3000 ticks, and 3000*50 ms = 150000 ms for nextRun.
            long periodTicks = Math.max(20L, (long) (group.intervalMinutes() * 60.0 * 20.0));
            group.nextRun(System.currentTimeMillis() + periodTicks * 50L);
            // Delay and period are both periodTicks, so the first run comes one full interval
            // after arming.
            tickers.put(group.id(), Scheduler.timer(this, () -> fire(group),
                    periodTicks, periodTicks));
        }
    }

    private void cancelTickers() {
        tickers.values().forEach(Scheduler.Task::cancel);
        tickers.clear();
        // Zero clears each group's scheduled time now that no ticker is running.
        for (AnnounceGroup group : groups) group.nextRun(0L);
    }

    /** One group run: schedules the next run and delivers a picked announcement. */
    private void fire(AnnounceGroup group) {
        // Recomputed on every run so nextRun follows the wall clock for the status shown through
        // soonest.
        long periodTicks = Math.max(20L, (long) (group.intervalMinutes() * 60.0 * 20.0));
        group.nextRun(System.currentTimeMillis() + periodTicks * 50L);
        // nextRun is updated before this check, so a paused group still shows a next time until
        // its ticker is cancelled.
        if (!group.running()) return; // paused or disabled in the meantime
        // With nobody online, the run is skipped unless the group opts in.
        if (Bukkit.getOnlinePlayers().isEmpty() && !group.announceWhenEmpty()) return;
        Announcement pick = group.pick();
        // Nothing to pick for this interval.
        if (pick == null) return;
        // A null reporter means no "sent" feedback for timed runs.
        deliver(pick, baseValues(group, pick), null);
    }

    // --- Delivery ---------------------------------------------------------------------------------

    /**
     * Delivers an announcement to every online player on that player's own scheduler. The
     * recipient list is taken as a snapshot. If {@code reporter} is set, it gets a "sent"
     * message with the number of players reached.
     */
    public void deliver(Announcement announcement, Map<String, String> values, CommandSender reporter) {
        // Players who join after this copy do not receive this delivery.
        List<Player> snapshot = List.copyOf(Bukkit.getOnlinePlayers());
        // Atomic because under Folia the increments run on different region threads.
        AtomicInteger reached = new AtomicInteger();
        for (Player player : snapshot) {
            Scheduler.atEntity(this, player, () -> {
                if (sendTo(player, announcement, values)) reached.incrementAndGet();
            });
        }
        // Logged once per delivery with the base values, so {player} and {world} stay unfilled
        // here.
        if (logToConsole) logLine(announcement, values);
        // The delay gives the recipients' atEntity hops room to run before the count is read.
        if (reporter != null) Scheduler.later(this, () -> {
            // The count is read after feedbackDelayTicks; recipients whose tasks have not run by
            // then are not counted.
            Map<String, String> fb = Map.of("players", String.valueOf(reached.get()));
            // A player reporter gets the feedback on its own scheduler; one who has left falls
            // through to a direct send.
            if (reporter instanceof Player player && player.isOnline()) {
                Scheduler.atEntity(this, player, () -> send(player, "sent", fb));
            } else {
                send(reporter, "sent", fb);
            }
        }, feedbackDelayTicks);
    }

    /** Sends an announcement over its enabled channels — true when the recipient passed all filters. */
    private boolean sendTo(Player player, Announcement ann, Map<String, String> base) {
        // The player may have left between the snapshot and this task running.
        if (player == null || !player.isOnline()) return false;
        String world = player.getWorld().getName();
        // An empty list means every world; otherwise the lowercased world name must be in the
        // list, so entries match only if written in lowercase.
        if (!ann.worlds().isEmpty() && !ann.worlds().contains(world.toLowerCase(Locale.ROOT))) return false;
        if (!Perms.permits(player, ann.permission())) return false;
        if (Perms.has(player, ann.mutePermission(), strictPermissions)) return false;
        // {player} and {world} belong to this recipient only, so they go into a per-player copy.
        Map<String, String> mine = new HashMap<>(base);
        mine.put("player", player.getName());
        mine.put("world", world);
        // Channels go out in a fixed order: chat, action bar, title, boss bar, then sound.
        if (ann.chatOn()) sendChat(player, ann, mine);
        if (ann.actionBarOn() && !ann.actionBar().isEmpty()) {
            Text.actionBar(player, render(player, ann.actionBar(), mine));
        }
        // The title is sent when either part has text; the empty part is rendered as an empty
        // line.
        if (ann.titleOn() && (!ann.titleText().isEmpty() || !ann.titleSubtitle().isEmpty())) {
            player.sendTitle(Text.chat(render(player, ann.titleText(), mine)),
                    Text.chat(render(player, ann.titleSubtitle(), mine)),
                    ann.fadeIn(), ann.stay(), ann.fadeOut());
        }
        if (ann.bossBarOn() && !ann.bossText().isEmpty()) {
            showBar(player, ann, render(player, ann.bossText(), mine));
        }
        // The sound plays for every recipient who passed the filters, even if no channel had text.
        ann.sound().play(player);
        // Counts as reached once the filters pass, whatever channels actually sent.
        return true;
    }

    /** Sends the chat lines and the optional clickable label, framed by padding lines. */
    private void sendChat(Player player, Announcement ann, Map<String, String> base) {
        if (ann.lines().isEmpty() && ann.label().isEmpty()) return; // only a padding frame says nothing
        // padding blank lines go both before and after the content.
        for (int i = 0; i < ann.padding(); i++) player.sendMessage(" ");
        for (String line : ann.lines()) player.sendMessage(Text.chat(render(player, line, base)));
        if (!ann.label().isEmpty()) {
            String label = render(player, ann.label(), base);
            String hover = ann.hover().isEmpty() ? null : render(player, ann.hover(), base);
            // A URL wins over the run command when both are set.
            if (!ann.url().isEmpty()) Text.sendLink(player, label, ann.url(), hover);
            else Text.sendClickable(player, label, ann.run(), hover);
        }
        for (int i = 0; i < ann.padding(); i++) player.sendMessage(" ");
    }

    /**
     * Shows a boss bar to the player, replacing any bar shown before. The bar is removed after
     * {@code bossTicks} unless a newer bar has replaced it in the meantime.
     */
    private void showBar(Player player, Announcement ann, String text) {
        UUID id = player.getUniqueId();
        // Removing the previous bar first keeps at most one tracked bar per player.
        BossBar previous = bars.remove(id);
        if (previous != null) previous.removeAll();
        BossBar bar = Bukkit.createBossBar(Text.chat(text), ann.bossColor(), ann.bossStyle());
        bar.setProgress(ann.bossProgress());
        bar.addPlayer(player);
        bars.put(id, bar);
        // Scheduled with Scheduler.later rather than on the player, because the player may be gone
        // when it runs.
        Scheduler.later(this, () -> {
            // The two-argument remove succeeds only while this exact bar is still mapped, so a
            // replacement bar is never taken down by an older timer.
            if (!bars.remove(id, bar)) return; // replaced by a newer bar or already removed
            Player online = Bukkit.getPlayer(id);
            // An online player's bar is removed on that player's scheduler; otherwise it is
            // removed directly.
            if (online != null && online.isOnline()) Scheduler.atEntity(this, online, bar::removeAll);
            else bar.removeAll();
        }, ann.bossTicks());
    }

    /**
     * Fills in the values, then PlaceholderAPI placeholders if enabled; after the first
     * PlaceholderAPI failure expansion is switched off.
     */
    private String render(Player player, String raw, Map<String, String> values) {
        // Values are filled first, so a '%' inside a value, such as the /broadcast text, is also
        // seen by PlaceholderAPI.
        String out = Text.apply(raw, values);
        // Text without '%' skips the PlaceholderAPI call entirely.
        if (papiText && player != null && out.indexOf('%') >= 0) {
            try {
                return Papi.apply(player, out);
            } catch (Throwable problem) {
                // Switched off for every later render until applyConfig sets papiText again.
                papiText = false;
                if (!warnedPapi) {
                    warnedPapi = true;
                    getLogger().warning("PlaceholderAPI refused to expand an announcement: "
                            + problem + " - announcements now go out unexpanded.");
                }
                // Falls back to the value-filled text, so the recipient still gets the message.
                return out;
            }
        }
        return out;
    }

    /** The {@code log-to-console} channel: the joined chat lines, else the action bar or subtitle. */
    private void logLine(Announcement ann, Map<String, String> values) {
        // Lines are joined with " | " after filling values and stripping formatting; for example
        // "A" and "B" give "A | B".
        StringBuilder line = new StringBuilder();
        for (String entry : ann.lines()) {
            line.append(line.length() == 0 ? "" : " | ").append(Text.strip(Text.apply(entry, values)));
        }
        if (line.length() == 0) {
            // Without chat lines the action bar is used, else the subtitle; the title text is
            // never logged.
            line.append(Text.strip(Text.apply(ann.actionBar().isEmpty() ? ann.titleSubtitle()
                    : ann.actionBar(), values)));
        }
        // Nothing is logged when every candidate text is empty.
        if (line.length() > 0) getLogger().info(line.toString());
    }

    /** Removes the boss bar of a quitting player. */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Any pending removal timer for this bar then finds it gone and returns.
        BossBar bar = bars.remove(event.getPlayer().getUniqueId());
        if (bar != null) bar.removeAll();
    }

    private void clearBars() {
        for (BossBar bar : bars.values()) bar.removeAll();
        bars.clear();
    }

    // --- Instant {/broadcast} ---------------------------------------------------------------------

    /** The base placeholder values: {@code {group}}, {@code {announcement}}, {@code {online}} and {@code {max}}. */
    public Map<String, String> baseValues(AnnounceGroup group, Announcement announcement) {
        // Capacity 6 leaves room for message and sender, which broadcastNow adds to this mutable
        // map.
        Map<String, String> values = new LinkedHashMap<>(6);
        values.put("group", group == null ? "" : group.id());
        values.put("announcement", announcement == null ? "" : announcement.id());
        // Online excludes vanished players, while max is the server's configured slot count.
        values.put("online", String.valueOf(visibleOnline()));
        values.put("max", String.valueOf(Bukkit.getMaxPlayers()));
        return values;
    }

    /** Counts the online players that are not flagged as vanished via the {@code vanished} metadata. */
    private static int visibleOnline() {
        int count = 0;
        for (Player player : List.copyOf(Bukkit.getOnlinePlayers())) {
            boolean hidden = false;
            // A player counts as hidden if any metadata value under "vanished" reads true.
            for (MetadataValue flag : player.getMetadata("vanished")) {
                if (flag.asBoolean()) { hidden = true; break; }
            }
            if (!hidden) count++;
        }
        return count;
    }

    /** {@code /broadcast <text>} — the same pipeline with the instant announcement, {@code {message}} as a value. */
    public void broadcastNow(String text, CommandSender reporter) {
        // The instant announcement has no group, so {group} is empty.
        Map<String, String> values = baseValues(null, instant);
        values.put("message", text);
        // A null reporter gives an empty {sender}.
        values.put("sender", reporter == null ? "" : reporter.getName());
        deliver(instant, values, reporter);
    }

    // --- API ------------------------------------------------------------------------------------

    /** All configured groups as an immutable snapshot. */
    public List<AnnounceGroup> groups() {
        return groups;
    }

    /** The group with this {@code id} (case-insensitive), or none. */
    public AnnounceGroup group(String id) {
        if (id == null) return null;
        for (AnnounceGroup group : groups) {
            // Matching ignores case, and the first match in config order wins if IDs collide.
            if (group.id().equalsIgnoreCase(id)) return group;
        }
        return null;
    }

    /**
     * Pauses or resumes a group. Resuming rearms its ticker with the first run one interval
     * in the future.
     */
    public void pause(AnnounceGroup group, boolean state) {
        // Pausing and resuming both cancel the group's current ticker first.
        group.paused(state);
        Scheduler.Task old = tickers.remove(group.id());
        if (old != null) old.cancel();
        // No ticker runs until a resume rearms it, so no next run is due.
        group.nextRun(0L);
        // A resume only rearms when the master switch is on and the group reports itself running.
        if (!state && enabled && group.running()) {
            // Same period formula as arm, so a resumed group waits one full interval.
            long periodTicks = Math.max(20L, (long) (group.intervalMinutes() * 60.0 * 20.0));
            group.nextRun(System.currentTimeMillis() + periodTicks * 50L);
            tickers.put(group.id(), Scheduler.timer(this, () -> fire(group),
                    periodTicks, periodTicks));
        }
    }

    /** The group that will fire next, or {@code null}. */
    public AnnounceGroup soonest() {
        AnnounceGroup best = null;
        for (AnnounceGroup group : groups) {
            // A negative value is how a group reports that it has no scheduled run.
            long seconds = group.secondsUntilNextRun();
            if (seconds < 0) continue; // no next run scheduled
            // Ties keep the group listed first in config order.
            if (best == null || seconds < best.secondsUntilNextRun()) best = group;
        }
        return best;
    }

    // --- Accessors for BroadcastCommand -----------------------------------------------------------

    public boolean masterEnabled() { return enabled; }

    public String usePermission() { return usePermission; }

    public String adminPermission() { return adminPermission; }

    public SoundCue errorSound() { return errorSound; }

    public TimeText timeText() { return timeText; }

    public void send(CommandSender who, String key, Map<String, String> values) {
        // Read from the live yaml on every call, so only the prefix depends on applyConfig.
        String raw = config().yaml().getString("messages." + key, "");
        // A missing or empty message key sends nothing.
        if (raw == null || raw.isEmpty()) return; // missing message = silence
        // The prefix is added before values are filled, so it may use placeholders too.
        who.sendMessage(Text.chat(Text.apply(livePrefix + raw, values)));
    }

    public void send(CommandSender who, String key) {
        send(who, key, Map.of());
    }

    // --- PlaceholderAPI expansion ----------------------------------------------------------------

    private void registerPlaceholders() {
        // The placeholderapi setting controls registration of the expansion; parse-placeholders
        // separately controls expanding announcement text.
        if (!config().yaml().getBoolean("placeholderapi", true)) return;
        // Checked right before registration, so the expansion class is never loaded without PlaceholderAPI.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") == null) return;
        try {
            BroadcastPlaceholders expansion = new BroadcastPlaceholders(this);
            // register can return false, in which case placeholders stays null and unregister
            // later does nothing.
            if (expansion.register()) {
                placeholders = expansion;
                getLogger().info("PlaceholderAPI hooked: %skbroadcast_...% is available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        } catch (Throwable problem) {
            // A failing expansion must not stop the plugin from starting.
            getLogger().warning("PlaceholderAPI is installed but the expansion could not be registered: "
                    + problem.getMessage());
        }
    }

    private void unregisterPlaceholders() {
        if (placeholders == null) return;
        try {
            ((BroadcastPlaceholders) placeholders).unregister();
        } catch (Throwable ignored) {
            // PlaceholderAPI already gone — there is nothing left to unhook.
        }
        // Cleared even when unregister threw, so the next registration starts fresh.
        placeholders = null;
    }

    /** Every announcement of every group. */
    public List<Announcement> allAnnouncements() {
        // A fresh list on each call; callers may change it without affecting the groups.
        List<Announcement> all = new ArrayList<>();
        for (AnnounceGroup group : groups) all.addAll(group.entries());
        return all;
    }
}
