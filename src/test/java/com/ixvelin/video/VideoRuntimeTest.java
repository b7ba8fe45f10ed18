/*
 * Runs the mod inside the TestGame harness and checks its effects through printed lines. "[mcef]"
 * lines from MCEFBrowser show browsers created, closed and given scripts, and "[draw]" lines show
 * what a frame drew. Commands such as pos, look, wait, tick, focus, click and key move the player,
 * advance time or give input, while page delivers a message as if the player page sent it. The
 * harness tests begin with rejoin, directly or through screenInView, and later steps rely on
 * earlier ones, such as a browser existing before its page messages. One test instead builds its
 * own VideoScreenManager and calls tick and renderEntries on it directly.
 */
package com.ixvelin.video;

import com.ixvelin.TestGame;
import com.ixvelin.video.browser.BrowserManager;
import com.ixvelin.video.browser.MediaHtmlFactory;
import com.ixvelin.video.config.VideoAddonConfig;
import com.ixvelin.video.config.VideoConfigManager;
import com.ixvelin.video.model.MediaSource;
import com.ixvelin.video.model.ScreenFacing;
import com.ixvelin.video.network.PaperPluginVideoScreenDataProvider;
import com.ixvelin.video.provider.LocalVideoScreenDataProvider;
import com.ixvelin.video.render.VideoRenderEntry;
import com.ixvelin.video.render.VideoScreenGeometry;
import com.ixvelin.video.runtime.VideoScreenManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_310;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import static com.ixvelin.TestGame.createdBrowser;
import static com.ixvelin.TestGame.line;
import static com.ixvelin.TestGame.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Browsers, sound, sync, world rendering, the fullscreen view and the lifecycle, on the host. */
class VideoRuntimeTest {
    /**
     * Only the start of the printed script: the full line goes on past the call inside the try
     * block, so tests match this prefix.
     */
    private static String js(int browser, String call) {
        return "[mcef] browser " + browser + " js: try{window.lusiadasVideo." + call;
    }

    /**
     * Builds the harness command that hands json to the given browser as a page message with the
     * LUSIADAS_VIDEO: prefix.
     */
    private static String page(int browser, String json) {
        return "page " + browser + " LUSIADAS_VIDEO:" + json;
    }

    /** A screen at 0 65.5 0 facing SOUTH, the player three blocks in front of it, and a tick. */
    private static List<String> screenInView() {
        TestGame.rejoin("join localhost 25565 Steve");
        return run("/lvideo create tela dQw4w9WgXcQ", "pos 0 64 -3", "tick");
    }

    @Test
    void aScreenInViewPlaysThroughTheBridgeWithDistanceVolumeSyncAndTimeouts() {
        TestGame.rejoin("join localhost 25565 Steve");
        // The seek runs before any browser exists, so the 300 s reaches the page only as
        // startSeconds in the first load.
        List<String> output = run("/lvideo create tela dQw4w9WgXcQ", "/lvideo seek tela 300", "pos 0 64 -3", "tick");
        int browser = createdBrowser(output);
        // The player page is served from the jar through ModScheme, as Chromium would ask for it.
        line(output, "[mcef] browser " + browser + " mod://lusomod_video/player.html served text/html ");
        // 27.2 blocks away, with an audio distance of 32, the volume is half; set while the page
        // loads, it goes with the definition once the bridge is ready.
        run("pos 0 65.5 -27.2", "wait 300", "tick");
        // bridge_ready releases the calls in a fixed order. A 30% fade over 32 blocks runs from
        // 22.4 to 32, and 27.2 is its midpoint, hence setVolume(50). The cut at the first ';'
        // keeps just each call.
        output = run(page(browser, "{\"type\":\"bridge_ready\"}"));
        assertEquals(List.of(js(browser, "setLoop(false)"), js(browser, "load({provider:'YOUTUBE',type:'VIDEO',id:'dQw4w9WgXcQ',url:'dQw4w9WgXcQ',startSeconds:300.0,live:false})"),
                js(browser, "setVolume(50)"), js(browser, "setMuted(false)"), js(browser, "play()")),
            output.stream().map(l -> l.substring(0, l.indexOf(';'))).toList());
        // A page 250 s behind the screen's clock is sought to it at the first check after it is
        // ready; the check made while it loaded sent no seek and holds none back.
        run(page(browser, "{\"type\":\"state\",\"currentTime\":50,\"duration\":600,\"state\":\"playing\"}"));
        // The waits add 4.4 s to the 300 s set by the seek, so the target should be a little above
        // 304; the upper bound leaves slack.
        String seek = line(run("wait 4100", "tick"), js(browser, "seek("));
        // Parses the number between "seek(" and the first ')'.
        double target = Double.parseDouble(seek.substring(seek.indexOf("seek(") + 5, seek.indexOf(')')));
        assertTrue(target > 304.0D && target < 320.0D, seek);
        // Turned away, the browser is closed after 3 s.
        assertTrue(run("look 180 0", "tick").stream().noneMatch(l -> l.contains("closed")));
        line(run("wait 3100", "tick"), "[mcef] browser " + browser + " closed");
    }

    @Test
    void browsersGoToTheNearestScreensInViewUpToTheCap() {
        TestGame.rejoin("join localhost 25565 Steve");
        // Three screens on the +Z axis at 10, 20 and 30, each made where the player stands; the
        // player then returns to the origin.
        run("pos 0 64 10", "/lvideo create perto dQw4w9WgXcQ", "pos 0 64 20", "/lvideo create medio dQw4w9WgXcQ",
            "pos 0 64 30", "/lvideo create longe dQw4w9WgXcQ", "pos 0 64 0");
        // Only two browsers are created, matching the default maximumActiveBrowsers of 2, each at
        // the default 960x540.
        assertEquals(2, run("tick").stream().filter(l -> l.endsWith(" created 960x540")).count());
    }

    @Test
    void sourceObjectStaysOneSafeLiteral() {
        String literal = MediaHtmlFactory.sourceObject(MediaSource.youtubeVideo("dQw4w9WgXcQ", "https://youtu.be/x?a='</script><script>b\"\\"), 2.5D, true);
        assertEquals("{provider:'YOUTUBE',type:'VIDEO',id:'dQw4w9WgXcQ',url:'https://youtu.be/x?a=\\'\\u003c/script\\u003e\\u003cscript\\u003eb\\\"\\\\',"
            + "startSeconds:2.5,live:true}", literal);
    }

    @Test
    void soundStopsWhenVideosAreOffOrTheWindowLosesFocus() {
        int browser = createdBrowser(screenInView());
        run(page(browser, "{\"type\":\"bridge_ready\"}"), "wait 300", "tick");
        // Losing focus both sets volume 0 and mutes. Regaining it restores volume 100 at three
        // blocks and unmutes.
        List<String> output = run("focus off", "wait 300", "tick");
        line(output, js(browser, "setVolume(0)"));
        line(output, js(browser, "setMuted(true)"));
        output = run("focus on", "wait 300", "tick");
        line(output, js(browser, "setVolume(100)"));
        line(output, js(browser, "setMuted(false)"));
        // Disabling videos mutes on the very next tick, with no wait.
        line(run("/lvideo disable", "tick"), js(browser, "setMuted(true)"));
        output = run("/lvideo enable", "wait 300", "tick");
        line(output, js(browser, "setVolume(100)"));
        line(output, js(browser, "setMuted(false)"));
    }

    @Test
    void worldRenderingDrawsTexturesAndPlaceholders() {
        int browser = createdBrowser(screenInView());
        // Coordinates are relative to the eye at 0, 65.62, -3. The 16 by 9 quad spans x 8 to -8
        // and y from 65.5 - 65.62 - 4.5 = -4.62 to 4.38, at z 0 + 3 = 3, with normal (0, 0, -1)
        // for a SOUTH screen.
        String textured = line(run("frame"), "[draw] quad textured mcef:browser_" + browser + " #FFFFFFFF normal (0.00, 0.00, -1.00)");
        assertTrue(textured.endsWith("(8.00, -4.62, 3.00) (-8.00, -4.62, 3.00) (-8.00, 4.38, 3.00) (8.00, 4.38, 3.00)"), textured);
        // An error from the page swaps the texture for a colored quad.
        line(run(page(browser, "{\"type\":\"error\",\"code\":\"youtube_150\"}"), "frame"), "[draw] quad color_quads #CC7A1F1F");
        // Turned away it keeps no browser and is drawn dark; videos off draw nothing.
        line(run("look 180 0", "wait 3100", "tick", "frame"), "[draw] quad color_quads #CC000000");
        // With videos off no quad of any kind is drawn.
        assertTrue(run("/lvideo disable", "frame").stream().noneMatch(l -> l.startsWith("[draw] quad")));
        run("/lvideo enable");
    }

    @Test
    void placeholdersFollowTheirSettings(@org.junit.jupiter.api.io.TempDir Path dir) throws IOException {
        TestGame.rejoin("join localhost 25565 Steve");
        VideoConfigManager configManager = new VideoConfigManager(dir);
        Files.createDirectories(configManager.getConfigDir());
        // Both placeholders are off, so loading and error states should give no render entry at
        // all.
        Files.writeString(configManager.getConfigPath(), "{\"showLoadingPlaceholder\": false, \"showErrorPlaceholder\": false}");
        VideoAddonConfig config = configManager.loadConfig();
        LocalVideoScreenDataProvider local = new LocalVideoScreenDataProvider(configManager);
        local.upsert(TestGame.screen("a", ScreenFacing.SOUTH, 0, 65.5, 3, MediaSource.youtubeVideo("dQw4w9WgXcQ")));
        // A separate manager with its own local provider, a server provider with an empty message
        // callback, and its own BrowserManager.
        VideoScreenManager manager = new VideoScreenManager(config, local, new PaperPluginVideoScreenDataProvider("1", "1", 2, m -> { }), new BrowserManager());
        class_310 client = class_310.method_1551();
        // Turned away, the screen has no browser, and with the loading placeholder off it yields
        // no entry.
        run("look 180 0", "tick");
        manager.tick(client);
        assertEquals(List.of(), manager.renderEntries(client));
        run("look 0 0", "tick");
        manager.tick(client);
        // In view, the entry carries the browser's texture and no error flag.
        VideoRenderEntry entry = manager.renderEntries(client).getFirst();
        assertFalse(entry.error());
        // The browser id is read back from the texture path, browser_N.
        int browser = Integer.parseInt(entry.texture().method_12832().replace("browser_", ""));
        run(page(browser, "{\"type\":\"error\",\"code\":\"youtube_150\"}"));
        // After the page reports an error, the entry is dropped instead of becoming an error
        // placeholder.
        assertEquals(List.of(), manager.renderEntries(client));
        // Closes this separate manager; the harness keeps its own.
        manager.close();
    }

    @Test
    void geometryFacesTheViewerUpright() {
        // Corners of an EAST screen centred at 10, 70, -5: z runs from -5 - 2 = -7 to -3 and y
        // from 69 to 71, all at x 10, with normal (-1, 0, 0).
        VideoScreenGeometry.Geometry east = VideoScreenGeometry.create(TestGame.screen("e", ScreenFacing.EAST, 10, 70, -5, MediaSource.youtubeVideo("dQw4w9WgXcQ")));
        // Seen looking along +X, right is +Z: bottom-left lies at -Z.
        assertEquals(new Vector3f(10, 69, -7), east.bottomLeft());
        assertEquals(new Vector3f(10, 69, -3), east.bottomRight());
        assertEquals(new Vector3f(10, 71, -3), east.topRight());
        assertEquals(new Vector3f(10, 71, -7), east.topLeft());
        assertEquals(new Vector3f(-1, 0, 0), east.normal());
    }

    @Test
    void fullscreenIsEnteredByAClickAndLeftWithEsc() {
        TestGame.rejoin("join localhost 25565 Steve");
        // The frames below put the screen's centre at 0, 65.5, 0, three blocks ahead of the player
        // at -3 64 0.
        run("look -90 0", "/lvideo create leste dQw4w9WgXcQ", "pos -3 64 0", "tick");
        line(run("frame"), "[draw] text 'Ver ecra completo'");
        // The click is taken by the controller and does not reach the game.
        List<String> click = run("click");
        assertTrue(click.isEmpty(), click.toString());
        List<String> output = run("wait 700", "tick", "title Golo | Portugal", "tick 5", "frame");
        // The camera moves 9 blocks in front of the screen's centre, at its height, so the quad
        // sits at relative x 9, spanning 16 by 9.
        assertEquals("[draw] camera (-9.00, 65.50, 0.00) yaw -90.0 pitch -0.0", line(output, "[draw] camera"));
        assertTrue(line(output, "[draw] quad textured").endsWith("(9.00, -4.50, -8.00) (9.00, -4.50, 8.00) (9.00, 4.50, 8.00) (9.00, 4.50, -8.00)"));
        line(output, "[draw] fov 70.0");
        line(output, "[draw] hand hidden");
        line(output, "[draw] hud main hidden, held item hidden, overlay message hidden");
        // The title text is drawn centred at scale 4 with alpha 7F.
        line(output, "[draw] centered text 'Golo' at 214,80 scale 4 #7FFFFFFF");
        line(output, "[draw] text 'Sair do ecra completo'");
        // Esc in fullscreen is taken by the controller, so nothing reaches the game.
        assertTrue(run("key 256").isEmpty());
        output = run("frame");
        // After leaving fullscreen, the camera returns to the player's eye at y 65.62.
        line(output, "[draw] camera (-3.00, 65.62, 0.00) yaw -90.0");
        line(output, "[draw] hand drawn");
        line(output, "[draw] hud main drawn");
        line(output, "[draw] text 'Ver ecra completo'");
        // Esc outside fullscreen reaches the game.
        line(run("key 256"), "[screen] key 256 reached the game");
    }

    @Test
    void disconnectAndStopCloseEveryBrowser() {
        int browser = createdBrowser(screenInView());
        // Leaving the server closes the open browser; after rejoining, quitting the game closes
        // the new one.
        line(run("leave"), "[mcef] browser " + browser + " closed");
        run("join localhost 25565 Steve", "pos 0 64 -3");
        int next = createdBrowser(run("tick"));
        line(run("quit"), "[mcef] browser " + next + " closed");
    }
}
