/*
 * End-to-end tests of the plugin on a server built over a fresh temporary folder. Each test edits
 * the shipped config.yml by plain string replacement, loads the compiled classes from
 * target/classes, then feeds console lines and ticks and checks what Steve received and what was
 * logged. A test must call start before run, and stop sends "stop" after each test so aliases and
 * tasks come down. 6000 ticks are five minutes at 20 ticks a second.
 */
package net.beltaza.broadcast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BroadcastPluginTest {

    /**
     * A new empty folder for each test, so no config or state is shared between tests.
     */
    @TempDir
    Path dir;
    Server server;
    /**
     * Must be set before start, since start enables PlaceholderAPI only then.
     */
    boolean papi;

    void start(String... replacements) throws Exception {
        // With no replacements nothing is written, so the plugin copies its bundled config.yml on
        // enable.
        if (replacements.length > 0) write(replacements);
        server = new Server(dir.toFile());
        if (papi) server.enablePlaceholderApi();
        server.load(new File("target/classes"));
    }

    void write(String... replacements) throws Exception {
        String config = Files.readString(Path.of("src/main/resources/config.yml"));
        // Arguments go in find/replace pairs, and each find replaces every occurrence. A later
        // write changes only the file; the running plugin sees it after "broadcast reload".
        for (int i = 0; i < replacements.length; i += 2) config = config.replace(replacements[i], replacements[i + 1]);
        Path file = Files.createDirectories(dir.resolve("plugins/SkBroadcast")).resolve("config.yml");
        Files.writeString(file, config);
    }

    /** Runs the console lines, then the ticks; answers what Steve has received. */
    String run(int ticks, String... lines) {
        for (String line : lines) server.run(server, line);
        for (int i = 0; i < ticks; i++) server.tick();
        Player steve = server.getPlayerExact("Steve");
        // Returns "" once Steve is offline.
        return steve == null ? "" : String.join("\n", steve.received);
    }

    static int count(String text, String part) {
        // A limit of -1 keeps trailing empty pieces, so "x-y-" split on "-" gives three pieces, a
        // count of 2. part is a regex.
        return text.split(part, -1).length - 1;
    }

    static void has(String text, String... parts) {
        for (String part : parts) assertTrue(text.contains(part), part);
    }

    @AfterEach
    void stop() {
        if (server != null) run(0, "stop");
    }

    @Test
    void enablesWithTheShippedConfig() throws Exception {
        start();
        has(server.log.get(0), "[INFO] [SkBroadcast] Announcements armed - 2 group(s), 3 announcement(s).");
    }

    @Test
    void aReloadThatCannotParseKeepsTheLastGoodConfig() throws Exception {
        // The first load reads interval 7, which is 8400 ticks. The rewritten file opens a list
        // that never closes, so the reload fails and the run must still wait for tick 8400:
        // nothing arrives by tick 6001, and it does by 8401.
        start("interval: 5 #", "interval: 7 #");
        write("messages:", "messages: [");
        assertEquals("", run(6001, "broadcast reload", "join Steve"));
        has(run(2400), "Hello Steve");
        has(server.log.get(1), "the last good config stays.");
    }

    @Test
    void groupsDeliverInTurnOnEveryChannel() throws Exception {
        start();
        // Runs the console lines first, so every run counts from when the lines are sent. It
        // expects the first tips entry at tick 6001, the next tips entry (boss bar, then sound) at
        // 12001, and the events title at 18001.
        has(run(6001, "join Steve", "join Alex", "vanish Alex"), "world!\n[Steve] chat: §71/20", "bar: §eEnjoy");
        has(run(6000), "bar: §dVote for us! (PURPLE, SEGMENTED_10, 0.5)\n[Steve] sound: ENTITY_EXPERIENCE_ORB_PICKUP");
        has(run(6000), "title: §6Event | §eStarts soon in world (10, 60, 10)");
    }

    @Test
    void worldsPermissionAndMuteFilterTheRecipients() throws Exception {
        // Adds permission: vip beneath the first worlds line.
        String[] vip = {"    worlds: [world]", "    worlds: [world]\n    permission: vip"};
        start(vip);
        run(1, "join Steve", "join Op", "op Op", "join Nether world_nether", "perm Nether vip true", "join Muted",
                "perm Muted vip true", "perm Muted skbroadcast.mute true", "broadcast send event");
        write(vip[0], vip[1], "check: true", "check: false");
        run(1, "broadcast reload", "broadcast send event");
        // Counts are taken in join order. Steve lacks vip, Op passes as an operator, Nether is in
        // world_nether, outside worlds: [world], and Muted holds the mute permission. Op receives
        // both sends even after check becomes false.
        assertEquals(List.of(0, 2, 0, 0), Bukkit.getOnlinePlayers().stream().map(p -> p.received.size()).toList());
    }

    @Test
    void aRunWithNobodyOnlineIsSkipped() throws Exception {
        start("log-to-console: false", "log-to-console: true");
        // Nobody is online, so this run logs nothing.
        run(6000);
        run(6000, "join Steve");
        assertEquals(2, server.log.size());
        // Exactly two log lines are expected: startup and the first entry with {player}
        // unexpanded. So the skipped run did not advance the turn.
        has(server.log.get(1), "Hello {player}");
    }

    @Test
    void aNewerBossBarReplacesTheOldAndEachExpiresOrGoesOnQuit() throws Exception {
        start();
        run(50, "join Steve", "broadcast send vote");
        // The second send replaces the first bar, which counts as one removal.
        assertEquals(1, count(run(61, "broadcast send vote"), "bar removed"));
        // The second bar then runs out, which counts as the second removal.
        assertEquals(2, count(run(41), "bar removed"));
        // The list is captured before the quit, because run answers "" once Steve is offline.
        List<String> steve = server.getPlayerExact("Steve").received;
        run(1, "broadcast send vote");
        run(0, "quit Steve");
        // A bar still showing at the quit is removed, which makes three.
        assertEquals(3, count(steve.toString(), "bar removed"));
    }

    @Test
    void cascadeTakesEachKeyFromTheTopmostLayerThatHasIt() throws Exception {
        YamlConfiguration yaml = new YamlConfiguration();
        yaml.loadFromString("top: {a: 1, s: {x: 1}, sub: plain}\nlow: {a: 2, b: 3, s: low, sub: {k: v}}");
        // The middle layer is null, to check that a missing layer is skipped.
        Cascade cascade = new Cascade(yaml.getConfigurationSection("top"), null, yaml.getConfigurationSection("low"));
        // a comes from top (1) and b from low (3), so the sum is 4.
        assertEquals(4, cascade.integer("a", 0) + cascade.integer("b", 0));
        assertEquals("low", cascade.string("s", "-"), "a section has no string form");
        // top's sub is a plain string, so the section comes from low.
        assertEquals("v", cascade.section("sub").getString("k"));
    }

    @Test
    void broadcastAndSendDeliverNowAndReportTheReach() throws Exception {
        start();
        // The & code is translated, and the sender is told how many players were reached.
        has(run(21, "join Steve", "join Alex", "op Steve", "as Steve broadcast hello &aworld"), "§ehello §aworld\n",
                "Sent to 2 player(s).");
        // Send matches the announcement id regardless of case. With Alex gone the reach drops to
        // 1.
        has(run(21, "quit Alex", "as Steve broadcast send Welcome"), "Hello Steve", "Sent to 1 player(s).");
    }

    @Test
    void refusalsAndUnknownNamesAnswerWithTheErrorSound() throws Exception {
        start();
        // The first two commands lack permission and fail with "may not". Then an empty command,
        // an unknown group and an unknown announcement fail, making five refusals and five error
        // sounds.
        String steve = run(0, "join Steve", "as Steve broadcast hi", "as Steve broadcast reload",
                "perm Steve skbroadcast.admin true", "as Steve broadcast", "as Steve broadcast pause x",
                "as Steve broadcast send x");
        has(steve, "Usage:", "No group named x.", "No announcement named x.");
        assertEquals(2, count(steve, "may not"));
        assertEquals(5, count(steve, "ENTITY_VILLAGER_NO"));
    }

    @Test
    void listPauseAndResume() throws Exception {
        start();
        // Command lines run before the ticks, so the list reflects tick 0: tips is paused with no
        // time, and events is due in 15 minutes.
        has(run(6000, "join Steve", "op Steve", "broadcast pause tips", "as Steve broadcast list"),
                "next: events in 15m 0s\n", "tips: paused, 2 announcement(s), next in -\n",
                "events: running, 1 announcement(s), next in 15m 0s");
        // Resume matches "TIPS". The first run then comes one full interval later: none within
        // 6000 ticks, one after the next tick.
        assertEquals(-1, run(6000, "broadcast resume TIPS").indexOf("Hello"));
        has(run(1), "Hello Steve");
    }

    @Test
    void tabCompletesSubCommandsNamesAndVisiblePlayers() throws Exception {
        start();
        // Without admin rights the first word offers visible players only, so the vanished Alex is
        // left out. After op, the prefix "pa" leaves only pause, and resume and send offer group
        // and announcement ids.
        assertEquals("[Steve] chat: [Steve]\n[Steve] chat: [pause]\n[Steve] chat: [tips, events]\n[Steve] chat: [vote]",
                run(0, "join Steve", "join Alex", "vanish Alex", "as Steve tab broadcast ", "op Steve",
                        "as Steve tab broadcast pa", "as Steve tab broadcast resume ",
                        "as Steve tab broadcast send v"));
    }

    @Test
    void aliasesRunBroadcastFromTheNextTickUntilStop() throws Exception {
        // Asks for bc and Broadcast. The latter lowercases to broadcast, which is already taken.
        start("[bc]", "[bc, Broadcast]");
        // The aliases are registered only after this first tick.
        run(1);
        has(server.log.get(1), "alias /broadcast is taken");
        write("[bc]", "[]");
        String steve = run(1, "join Steve", "op Steve", "as Steve bc hi", "as Steve tab bc l", "as Steve bc reload");
        // The config now has no aliases, yet bc still works until stop, and the reload adds the
        // restart notice.
        has(steve, "§ehi", "[list]", "reloaded.\n[Steve] chat: §6[Broadcast] §r§eChanged");
        run(0, "stop");
        // After stop the alias is gone from the command map.
        assertNull(Bukkit.getCommandMap().getCommand("bc"));
    }

    @Test
    void placeholdersExpandUntilTheExpansionIsSwitchedOff() throws Exception {
        papi = true;
        start();
        has(server.log.get(0), "PlaceholderAPI hooked");
        // At tick 0 the soonest group is tips, five minutes away.
        has(run(1, "join Steve", "broadcast %skbroadcast_next% in %skbroadcast_next_in%"), "§etips in 5m 0s");
        write("placeholderapi: true", "placeholderapi: false");
        // Once the option is off after reload, the placeholder goes out as typed.
        has(run(1, "broadcast reload", "broadcast %skbroadcast_next%"), "§e%skbroadcast_next%");
    }

    @Test
    void aFailingExpansionIsWarnedOfOnceAndTheTextGoesOutUnexpanded() throws Exception {
        papi = true;
        start();
        PlaceholderExpansion failing = new PlaceholderExpansion() {
            public String getIdentifier() { return "boom"; }

            public String getAuthor() { return ""; }

            public String getVersion() { return ""; }

            public String onPlaceholderRequest(Player player, String params) { throw new IllegalStateException(); }
        };
        // The registry is static, so this expansion is unregistered below, before any assertion
        // can fail.
        failing.register();
        String steve = run(1, "join Steve", "broadcast %boom_x% %skbroadcast_next%", "broadcast %skbroadcast_next%");
        failing.unregister();
        // Neither line is expanded, not even the second one, which has no failing placeholder.
        has(steve, "§e%boom_x% %skbroadcast_next%\n", "§e%skbroadcast_next%\n");
        // Only one log line mentions the refusal, although two lines were sent.
        assertEquals(1, count(String.join("\n", server.log), "refused"));
    }
}
