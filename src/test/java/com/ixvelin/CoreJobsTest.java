/*
 * Drives the shared game client through TestGame.run and checks the lines it prints, with one
 * DiscordIpcServer as the peer of DiscordIpcClient. The tests run in the order their @Order values
 * give and share state: each one leaves and joins again before it checks anything, and test 5
 * closes and replaces the server. Lines starting with "[discord] op N" are the frames the server
 * received, where N is the opcode.
 */
package com.ixvelin;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import stubs.discord.DiscordIpcServer;

import static com.ixvelin.TestGame.line;
import static com.ixvelin.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Chat filter, rich presence over the Discord stand-in, world from chat and the settings screen. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CoreJobsTest {
    /**
     * XDG_RUNTIME_DIR is the first folder DiscordIpcClient searches, so the server placed here is
     * the one the client finds; if the variable is unset, Path.of(null) throws and the class fails
     * to load.
     */
    private static final Path DISCORD_DIR = Path.of(System.getenv("XDG_RUNTIME_DIR"));
    /**
     * Not final: test 5 replaces it, and stopDiscord closes whichever server is current.
     */
    private static DiscordIpcServer discord;

    @BeforeAll
    static void startDiscord() throws IOException {
        discord = new DiscordIpcServer(DISCORD_DIR);
    }

    @AfterAll
    static void stopDiscord() throws IOException {
        discord.close();
        // Leaves the server, so the test classes that run later start from a game that is not
        // joined.
        run("leave");
    }

    /** The activity the last SET_ACTIVITY frame carried, or "cleared". */
    private static String lastActivity(List<String> output) {
        // Opcode 1 frames are the SET_ACTIVITY commands; handshake (op 0) and close (op 2) lines
        // are skipped.
        List<String> frames = output.stream().filter(l -> l.startsWith("[discord] op 1 ")).toList();
        assertFalse(frames.isEmpty(), "no SET_ACTIVITY in " + output);
        String frame = frames.getLast();
        // A clear sends args without an activity key, so a last frame that lacks "activity" counts
        // as cleared.
        return frame.contains("\"activity\"") ? frame : "cleared";
    }

    @Test
    @Order(1)
    void chatFilterHidesBlockedPhrasesInChatAndGameMessages() {
        // Each input prints exactly one line, hidden or passed on, in the order given.
        assertEquals(List.of("[hidden] New Version available", "[chat] ola", "[hidden] Baixa o DOWNLOAD", "[chat] Bem-vindo"),
            run("chat New Version available", "chat ola", "game Baixa o DOWNLOAD", "game Bem-vindo"));
    }

    @Test
    @Order(2)
    void richPresencePublishesOnTheTargetServerAndClearsAfterLeaving() {
        String activity = lastActivity(run("leave", "wait 1100", "join play.server.example 25568 Steve", "tick"));
        assertTrue(activity.contains("\"details\":\"Steve\"") && activity.contains("\"state\":\"Mundo do Claims\"")
            && activity.contains("\"large_image\":\"logo\""), activity);
        // Leaving the target server sends a clear frame instead of sending nothing.
        assertEquals("cleared", lastActivity(run("leave", "wait 1100", "tick")));
        // Another server publishes nothing.
        assertTrue(run("join other.example 25568 Steve", "wait 1100", "tick").stream().noneMatch(l -> l.contains("\"activity\"")));
    }

    @Test
    @Order(3)
    void worldComesFromChatThenPortThenDimension() {
        // Port 25568 publishes Claims, as test 2 shows, so later changes start from a known
        // activity.
        run("leave", "join play.server.example 25568 Steve", "wait 1100", "tick");
        // Another player's message and an unknown world change nothing; the player's own does.
        assertTrue(run("game Alex entrou no Void", "chat Steve entrou no farms", "wait 1100", "tick").stream()
            .noneMatch(l -> l.startsWith("[discord]")));
        // Case and extra spaces around the name do not stop the match, the world is taken from
        // inside a longer sentence, and Farms2 is shown as Farms 2.
        assertTrue(lastActivity(run("game  STEVE   entrou nas Farms2 agora", "wait 1100", "tick")).contains("\"state\":\"Mundo do Farms 2\""));
        // Leaving forgets the chat world; a port outside the table falls back to the dimension.
        run("leave", "join play.server.example 25565 Steve", "wait 1100");
        assertTrue(lastActivity(run("tick")).contains("\"state\":\"Mundo do Overworld\""));
        assertTrue(lastActivity(run("dimension minecraft:the_nether", "wait 1100", "tick")).contains("\"state\":\"Mundo do Nether\""));
        // The namespace is dropped and underscores and hyphens become spaces with each word
        // capitalised: mymod:my_custom-world gives My Custom World.
        assertTrue(lastActivity(run("dimension mymod:my_custom-world", "wait 1100", "tick")).contains("\"state\":\"Mundo do My Custom World\""));
    }

    @Test
    @Order(4)
    void settingsScreenTogglesRichPresenceSavesAndReturns() {
        run("leave", "join play.server.example 25568 Steve", "wait 1100", "tick");
        // After the key line, screen lists the buttons of the screen that is open.
        List<String> output = run("key 344", "screen");
        line(output, "[screen] button 0 'Rich Presence: Ativado'");
        line(output, "[screen] button 1 'Fechar'");
        line(run("frame"), "[draw] centered text 'Configuracoes do LusoMod' at 213,64 scale 1 #FFFFFFFF");
        // Disabling saves the file and clears the activity at once.
        assertEquals("cleared", lastActivity(run("button 0")));
        assertTrue(TestGame.read(TestGame.GAME_DIR.resolve("config/lusomod.json")).contains("\"richPresenceEnabled\": false"));
        line(run("screen"), "[screen] button 0 'Rich Presence: Desativado'");
        // While disabled, the next tick disconnects, and later ticks send nothing.
        line(run("wait 1100", "tick", "wait 300"), "[discord] op 2 ");
        assertTrue(run("chat Steve entrou no Void", "wait 1100", "tick").stream().noneMatch(l -> l.startsWith("[discord]")));
        // Enabling publishes on the next tick, without waiting out the update gap.
        run("button 0");
        assertTrue(TestGame.read(TestGame.GAME_DIR.resolve("config/lusomod.json")).contains("\"richPresenceEnabled\": true"));
        assertTrue(lastActivity(run("tick")).contains("\"state\":\"Mundo do Claims\""));
        assertEquals(List.of("[screen] closed", "[screen] none"), run("button 1", "screen"));
    }

    @Test
    @Order(5)
    void aBrokenConnectionIsRetriedOnlyAfterTheReconnectGap() throws IOException {
        run("leave", "join play.server.example 25568 Steve", "wait 1100", "tick");
        // The client still holds its channel, so the next exchange on it fails.
        discord.close();
        // A change fails on the closed connection, and the attempt is remembered.
        run("game Steve entrou no Void", "wait 1100", "tick");
        // A new server at the same path; the check below shows no reconnect within 1100 ms of the
        // failed attempt.
        discord = new DiscordIpcServer(DISCORD_DIR);
        assertTrue(run("wait 1100", "tick").stream().noneMatch(l -> l.startsWith("[discord]")));
    }
}
