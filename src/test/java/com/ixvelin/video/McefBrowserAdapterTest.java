/*
 * Tests McefBrowserAdapter and VideoScreenInstance against an anonymous BrowserHandle that records
 * each script as a short call string and keeps the console listener the adapter installs. page
 * feeds that listener a bridge message in the form the page sends, so the tests play both sides:
 * they issue commands and then deliver bridge_ready, player_ready, state or error messages. JUnit
 * builds a new instance for each test, so calls, console and adapter start fresh every time.
 */
package com.ixvelin.video;

import com.ixvelin.TestGame;
import com.ixvelin.video.browser.BrowserHandle;
import com.ixvelin.video.browser.McefBrowserAdapter;
import com.ixvelin.video.model.MediaSource;
import com.ixvelin.video.model.ScreenFacing;
import com.ixvelin.video.model.VideoScreenDefinition;
import com.ixvelin.video.runtime.VideoScreenInstance;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_2960;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The adapter and the JavaScript bridge, on a browser that records what it is given. */
class McefBrowserAdapterTest {
    private static final VideoScreenDefinition SCREEN = TestGame.screen("s", ScreenFacing.SOUTH, 0, 0, 0, MediaSource.tiktokPost("7212345678901234567", ""));
    private final List<String> calls = new ArrayList<>();
    private Consumer<String> console;
    private boolean closed;
    private final McefBrowserAdapter adapter = new McefBrowserAdapter(new BrowserHandle() {
        @Override public void loadUrl(String url) { }
        // Keeps the text between the bridge prefix and the first ';', so
        // "try{window.lusiadasVideo.play();..." is recorded as play().
        @Override public void executeJavaScript(String script) { calls.add(script.substring("try{window.lusiadasVideo.".length(), script.indexOf(';'))); }
        @Override public void resize(int width, int height) { }
        @Override public boolean isTextureReady() { return true; }
        @Override public class_2960 getTextureIdentifier() { return null; }
        @Override public boolean isLoading() { return false; }
        // The adapter installs its listener here, and page() later calls it.
        @Override public void setConsoleListener(Consumer<String> listener) { console = listener; }
        @Override public void close() { closed = true; }
    });

    private void page(String json) {
        // Lines without this prefix are ordinary console output, as the first line of
        // bridgeMessagesSetStateAndErrors shows.
        console.accept("LUSIADAS_VIDEO:" + json);
    }

    @Test
    void theDefinitionWaitsForTheBridgeAndUnchangedCommandsAreNotResent() {
        adapter.applyDefinition(SCREEN.withPlayback(true, 3.0D, 1L), false, true, 0.2D);
        // Only the last definition counts once the bridge is ready: the load starts at 0.0 from
        // SCREEN, not at 3.0 from the first call.
        adapter.applyDefinition(SCREEN, true, false, 0.734D);
        adapter.play();
        assertEquals(List.of(), calls);
        assertTrue(adapter.isLoading());
        page("{\"type\":\"bridge_ready\"}");
        // Volume 0.734 is sent as the whole percent 73.
        assertEquals(List.of("setLoop(false)", "load({provider:'TIKTOK',type:'POST',id:'7212345678901234567',url:'',startSeconds:0.0,live:true})",
            "setVolume(73)", "setMuted(true)", "play()"), calls);
        assertFalse(adapter.isLoading());
        calls.clear();
        adapter.play();
        // Volume 0.731 also gives 73, and a new playback position alone sends no seek, so nothing
        // goes out.
        adapter.setVolume(0.731D);
        adapter.applyDefinition(SCREEN.withPlayback(true, 40.0D, 1L), true, false, 0.734D);
        assertEquals(List.of(), calls);
        // A negative seek is sent as 0.0, and a volume above 1.0 as 100.
        adapter.seek(-5.0D);
        adapter.pause();
        adapter.setVolume(1.5D);
        assertEquals(List.of("seek(0.0)", "pause()", "setVolume(100)"), calls);
        // A ready player gets the whole definition again with the latest volume, but the same
        // source is not reloaded.
        calls.clear();
        page("{\"type\":\"player_ready\"}");
        assertEquals(List.of("setLoop(false)", "setVolume(100)", "setMuted(true)", "play()"), calls);
        // A reloaded page holds no video, so it is given the source again.
        calls.clear();
        page("{\"type\":\"bridge_ready\"}");
        // The load is the second call, after setLoop, and starts at 40.0, the position of the last
        // definition applied.
        assertEquals("load({provider:'TIKTOK',type:'POST',id:'7212345678901234567',url:'',startSeconds:40.0,live:true})", calls.get(1));
    }

    @Test
    void aBrowserAttachedWithoutAudioAuthorizationStaysMutedWhenItsDefinitionChanges() {
        VideoScreenInstance instance = new VideoScreenInstance(SCREEN);
        instance.attachBrowser(adapter, false, false, 0.5D);
        page("{\"type\":\"bridge_ready\"}");
        calls.clear();
        // With audio not authorized at attach, a change to playing and position sends no command
        // at all, not even an unmute.
        instance.updateDefinition(SCREEN.withPlayback(true, 30.0D, 1L), false);
        assertEquals(List.of(), calls);
    }

    @Test
    void bridgeMessagesSetStateAndErrors() {
        console.accept("console.log from the page");
        page("{\"type\":\"state\",\"currentTime\":12.5,\"duration\":60,\"state\":\"playing\",\"autoplayBlocked\":false}");
        assertEquals(12.5D, adapter.playbackState().currentTimeSeconds());
        assertEquals("playing", adapter.playbackState().playerState());
        page("{\"type\":\"autoplay_blocked\"}");
        // autoplay_blocked is kept as lastError, but hasError stays false.
        assertEquals("autoplay_blocked", adapter.lastError());
        assertFalse(adapter.hasError());
        page("{\"type\":\"state\",\"currentTime\":13}");
        // Any later state message clears that error.
        assertEquals("", adapter.lastError());
        page("{\"type\":\"error\",\"code\":\" \"}");
        // A blank error code is stored as unknown.
        assertEquals("unknown", adapter.lastError());
        page("{\"type\":\"error\",\"code\":\"youtube_150\"}");
        assertTrue(adapter.hasError());
        List<String> reported = new ArrayList<>();
        // A listener added after an error is called at once with that error.
        adapter.onError(reported::add);
        assertEquals(List.of("youtube_150"), reported);
        page("[1, 2]");
        // A JSON body that is not an object is reported as bridge_parse_error.
        assertEquals("bridge_parse_error", adapter.lastError());
        // A script that threw is cleared by the next ready signal.
        page("{\"type\":\"error\",\"code\":\"javascript_exception\"}");
        page("{\"type\":\"bridge_ready\"}");
        assertEquals("", adapter.lastError());
    }

    @Test
    void closingMutesAndPausesOnceThenIgnoresCommands() {
        page("{\"type\":\"bridge_ready\"}");
        adapter.setMuted(true);
        calls.clear();
        adapter.close();
        // close sends mute and pause although mute was already set, then closes the handle; the
        // play and the second close after it add no calls.
        assertEquals(List.of("setMuted(true)", "pause()"), calls);
        assertTrue(closed);
        adapter.play();
        adapter.close();
        assertEquals(2, calls.size());
    }
}
