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

/** The plugin on the stand-in server, with the shipped config changed by (text, replacement) pairs. */
class BroadcastPluginTest {

    @TempDir
    Path dir;
    Server server;
    boolean papi;

    void start(String... replacements) throws Exception {
        if (replacements.length > 0) write(replacements);
        server = new Server(dir.toFile());
        if (papi) server.enablePlaceholderApi();
        server.load(new File("target/classes"));
    }

    void write(String... replacements) throws Exception {
        String config = Files.readString(Path.of("src/main/resources/config.yml"));
        for (int i = 0; i < replacements.length; i += 2) config = config.replace(replacements[i], replacements[i + 1]);
        Files.createDirectories(dir.resolve("plugins/SkBroadcast"));
        Files.writeString(dir.resolve("plugins/SkBroadcast/config.yml"), config);
    }

    /** Runs the console lines, then the ticks; answers what Steve has received. */
    String run(int ticks, String... lines) {
        for (String line : lines) server.run(server, line);
        for (int i = 0; i < ticks; i++) server.tick();
        Player steve = server.getPlayerExact("Steve");
        return steve == null ? "" : String.join("\n", steve.received);
    }

    static int count(String text, String part) {
        return text.split(part, -1).length - 1;
    }

    @AfterEach
    void stop() {
        if (server != null) run(0, "stop");
    }

    @Test
    void enablesWithTheShippedConfig() throws Exception {
        start();
        assertTrue(server.log.contains("[INFO] [SkBroadcast] Announcements armed - 2 group(s), 3 announcement(s)."));
    }

    @Test
    void aReloadThatCannotParseKeepsTheLastGoodConfig() throws Exception {
        start("interval: 5 #", "interval: 7 #");
        write("messages:", "messages: [");
        assertEquals("", run(6001, "broadcast reload", "join Steve"));
        assertTrue(run(2400).contains("Hello Steve"));
        assertTrue(server.log.get(1).endsWith("the last good config stays."));
    }

    @Test
    void groupsDeliverInTurnOnEveryChannel() throws Exception {
        start();
        String steve = run(6001, "join Steve", "join Alex", "vanish Alex");
        assertTrue(steve.contains("world!\n[Steve] chat: §71/20") && steve.endsWith("bar: §eEnjoy your stay, Steve"));
        steve = run(6000);
        assertTrue(steve.endsWith("bar: §dVote for us! (PURPLE, SEGMENTED_10, 0.5)\n[Steve] sound: ENTITY_EXPERIENCE_ORB_PICKUP 1.0 1.2"));
        assertTrue(run(6000).contains("title: §6Event | §eStarts soon in world (10, 60, 10)"));
    }

    @Test
    void worldsPermissionAndMuteFilterTheRecipients() throws Exception {
        String[] vip = {"    worlds: [world]", "    worlds: [world]\n    permission: vip"};
        start(vip);
        run(1, "join Steve", "join Op", "op Op", "join Nether world_nether", "perm Nether vip true", "join Muted",
                "perm Muted vip true", "perm Muted skbroadcast.mute true", "broadcast send event");
        assertEquals(List.of("Op"), Bukkit.getOnlinePlayers().stream().filter(player -> !player.received.isEmpty())
                .map(Player::getName).toList(), "strict: an op is not muted by being op");
        write(vip[0], vip[1], "check: true", "check: false");
        run(1, "broadcast reload", "broadcast send event");
        assertEquals(2, server.getPlayerExact("Op").received.size());
    }

    @Test
    void aRunWithNobodyOnlineIsSkipped() throws Exception {
        start("log-to-console: false", "log-to-console: true");
        run(6000);
        run(6000, "join Steve");
        assertEquals(2, server.log.size());
        assertTrue(server.log.get(1).contains("Hello {player}"));
    }

    @Test
    void aNewerBossBarReplacesTheOldAndEachExpiresOrGoesOnQuit() throws Exception {
        start();
        run(50, "join Steve", "broadcast send vote");
        assertEquals(1, count(run(61, "broadcast send vote"), "bar removed"));
        assertEquals(2, count(run(41), "bar removed"));
        List<String> steve = server.getPlayerExact("Steve").received;
        run(1, "broadcast send vote");
        run(0, "quit Steve");
        assertTrue(steve.get(steve.size() - 1).contains("bar removed"));
    }

    @Test
    void cascadeTakesEachKeyFromTheTopmostLayerThatHasIt() throws Exception {
        YamlConfiguration top = new YamlConfiguration();
        top.loadFromString("a: 1\ns: {x: 1}\nsub: plain");
        YamlConfiguration low = new YamlConfiguration();
        low.loadFromString("a: 2\nb: true\ns: low\nsub: {k: v}");
        Cascade cascade = new Cascade(top, null, low);
        assertEquals(1, cascade.integer("a", 0));
        assertTrue(cascade.bool("b", false));
        assertEquals("low", cascade.string("s", "-"), "a section has no string form");
        assertEquals("v", cascade.section("sub").getString("k"));
    }

    @Test
    void broadcastAndSendDeliverNowAndReportTheReach() throws Exception {
        start();
        String steve = run(21, "join Steve", "join Alex", "op Steve", "as Steve broadcast hello &aworld");
        assertTrue(steve.startsWith("[Steve] chat: §6§l[!] §ehello §aworld\n") && steve.endsWith("Sent to 2 player(s)."));
        steve = run(21, "quit Alex", "as Steve broadcast send Welcome");
        assertTrue(steve.contains("Hello Steve") && steve.endsWith("Sent to 1 player(s)."));
    }

    @Test
    void refusalsAndUnknownNamesAnswerWithTheErrorSound() throws Exception {
        start();
        String steve = run(0, "join Steve", "as Steve broadcast hi", "as Steve broadcast reload",
                "perm Steve skbroadcast.admin true", "as Steve broadcast", "as Steve broadcast pause x", "as Steve broadcast send x");
        assertTrue(count(steve, "may not") == 2 && steve.contains("Usage:") && steve.contains("No group named x."));
        assertTrue(steve.contains("No announcement named x.") && count(steve, "ENTITY_VILLAGER_NO") == 5);
    }

    @Test
    void listPauseAndResume() throws Exception {
        start();
        String list = run(6000, "join Steve", "op Steve", "broadcast pause tips", "as Steve broadcast list");
        assertTrue(list.contains("on; next: events in 15m 0s\n") && list.contains("tips: paused, 2 announcement(s), next in -\n")
                && list.endsWith("events: running, 1 announcement(s), next in 15m 0s"));
        assertTrue(!run(6000, "broadcast resume TIPS").contains("Hello") && run(1).contains("Hello Steve"));
    }

    @Test
    void tabCompletesSubCommandsNamesAndVisiblePlayers() throws Exception {
        start();
        assertEquals("[Steve] chat: [Steve]\n[Steve] chat: [pause]\n[Steve] chat: [tips, events]\n[Steve] chat: [vote]",
                run(0, "join Steve", "join Alex", "vanish Alex", "as Steve tab broadcast ", "op Steve",
                        "as Steve tab broadcast pa", "as Steve tab broadcast resume ", "as Steve tab broadcast send v"));
    }

    @Test
    void aliasesRunBroadcastFromTheNextTickUntilStop() throws Exception {
        start("[bc]", "[bc, Broadcast]");
        run(1);
        assertTrue(server.log.get(1).contains("alias /broadcast is taken"));
        write("[bc]", "[]");
        String steve = run(1, "join Steve", "op Steve", "as Steve bc hi", "as Steve tab bc l", "as Steve bc reload");
        assertTrue(steve.contains("§ehi") && steve.contains("[list]") && steve.contains("reloaded.\n[Steve] chat: §6[Broadcast] §r§eChanged"));
        run(0, "stop");
        assertNull(Bukkit.getCommandMap().getCommand("bc"));
    }

    @Test
    void placeholdersExpandUntilTheExpansionIsSwitchedOff() throws Exception {
        papi = true;
        start();
        assertTrue(server.log.get(0).contains("PlaceholderAPI hooked"));
        assertTrue(run(1, "join Steve", "broadcast %skbroadcast_next% in %skbroadcast_next_in%").contains("§etips in 5m 0s"));
        write("placeholderapi: true", "placeholderapi: false");
        assertTrue(run(1, "broadcast reload", "broadcast %skbroadcast_next%").contains("§e%skbroadcast_next%"));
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
        failing.register();
        String steve = run(1, "join Steve", "broadcast %boom_x% %skbroadcast_next%", "broadcast %skbroadcast_next%");
        failing.unregister();
        assertTrue(steve.contains("§e%boom_x% %skbroadcast_next%\n") && steve.contains("§e%skbroadcast_next%\n"));
        assertEquals(1, count(String.join("\n", server.log), "refused"));
    }
}
