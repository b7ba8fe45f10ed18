package com.ixvelin.video.browser;

import com.ixvelin.video.model.VideoPlaybackState;
import com.ixvelin.video.model.VideoScreenDefinition;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Encapsula o navegador MCEF e a ponte JavaScript do player. */
public final class McefBrowserAdapter implements AutoCloseable {
    private static final Logger LOGGER = LoggerFactory.getLogger("LusoMod/VideoBrowser");

    private final BrowserHandle browser;
    private final BrowserTextureAdapter textureAdapter;
    private final YoutubeJavascriptBridge bridge;

    /**
     * These volatile fields are written by unsynchronized bridge callbacks and read by getters
     * without locking.
     */
    private volatile VideoPlaybackState playbackState = VideoPlaybackState.initial();
    private volatile String lastError = "";
    private volatile boolean bridgeReady;
    private VideoScreenDefinition pendingDefinition;
    private boolean pendingLive;
    private boolean pendingAudioAuthorized;
    private double pendingFinalVolume;
    private String loadedSourceKey = "";
    /**
     * In the boxed caches, null means unknown and forces the next command to be sent. -1 plays
     * that role for volume, since real values are 0..100.
     */
    private Boolean loadedLiveMode;
    private Boolean lastRequestedPlaying;
    private Boolean lastLoop;
    private Boolean lastMuted;
    private int lastVolumePercent = -1;
    private boolean closed;

    public McefBrowserAdapter(BrowserHandle browser) {
        this.browser = browser;
        this.textureAdapter = new BrowserTextureAdapter(browser);
        this.bridge = new YoutubeJavascriptBridge(this::handleState, this::handleBridgeError, this::handleBridgeReady);
        this.browser.setConsoleListener(bridge::acceptConsoleMessage);
    }

    /**
     * Only the latest definition is kept. Before the bridge is ready it is stored and replayed by
     * handleBridgeReady.
     */
    public synchronized void applyDefinition(
        VideoScreenDefinition definition,
        boolean live,
        boolean audioAuthorized,
        double finalVolume
    ) {
        if (closed || definition == null) {
            return;
        }
        pendingDefinition = definition;
        pendingLive = live;
        pendingAudioAuthorized = audioAuthorized;
        pendingFinalVolume = finalVolume;
        if (bridgeReady) {
            applyPendingDefinition();
        }
    }

    public synchronized void play() {
        // Play and pause are sent only when they differ from the last request. Resetting
        // lastRequestedPlaying to null forces a resend.
        if (!closed && bridgeReady && !Boolean.TRUE.equals(lastRequestedPlaying)) {
            execute("window.lusiadasVideo.play()");
            lastRequestedPlaying = true;
        }
    }

    public synchronized void pause() {
        if (!closed && bridgeReady && !Boolean.FALSE.equals(lastRequestedPlaying)) {
            execute("window.lusiadasVideo.pause()");
            lastRequestedPlaying = false;
        }
    }

    /** Returns whether the seek reached the page; before the bridge is ready it is dropped. */
    public synchronized boolean seek(double seconds) {
        if (!closed && bridgeReady) {
            // Negative positions are clamped to 0. Seeks are never deduplicated.
            execute("window.lusiadasVideo.seek(" + Math.max(0.0D, seconds) + ")");
            return true;
        }
        return false;
    }

    public synchronized void setVolume(double volume) {
        if (closed) {
            return;
        }
        // Kept for the definition that handleBridgeReady replays, so a page that becomes ready
        // gets the latest volume.
        pendingFinalVolume = volume;
        if (!bridgeReady) {
            return;
        }
        // Clamped to 0..1, then rounded, so 0.734 becomes 73 and 1.5 becomes 100.
        int percent = (int) Math.round(Math.max(0.0D, Math.min(1.0D, volume)) * 100.0D);
        // Evita reenviar o mesmo volume ao navegador a cada tick.
        if (percent == lastVolumePercent) {
            return;
        }
        execute("window.lusiadasVideo.setVolume(" + percent + ")");
        lastVolumePercent = percent;
    }

    public synchronized void setMuted(boolean muted) {
        if (!closed && bridgeReady && !Boolean.valueOf(muted).equals(lastMuted)) {
            execute("window.lusiadasVideo.setMuted(" + muted + ")");
            lastMuted = muted;
        }
    }

    public BrowserTextureAdapter textureAdapter() {
        return textureAdapter;
    }

    public VideoPlaybackState playbackState() {
        return playbackState;
    }

    public String lastError() {
        return lastError;
    }

    public boolean hasError() {
        // autoplay_blocked is stored as lastError but is not treated as an error here.
        return !lastError.isBlank() && !"autoplay_blocked".equals(lastError);
    }

    /**
     * Stays loading until the page bridge reports ready, even after the browser has finished
     * loading.
     */
    public boolean isLoading() {
        return !bridgeReady || browser.isLoading();
    }

    public void resize(int width, int height) {
        browser.resize(width, height);
    }

    public void onError(Consumer<String> consumer) {
        if (hasError()) {
            consumer.accept(lastError);
        }
    }

    /**
     * Every ready signal clears the cached play, loop, mute and volume state so the definition is
     * resent to the page. A bridge_ready comes from a freshly loaded page that holds no video, so it
     * also clears the loaded source and reloads it. Only the first one is logged.
     */
    private synchronized void handleBridgeReady(String type) {
        if (closed) {
            return;
        }
        boolean firstReady = !bridgeReady;
        bridgeReady = true;
        if ("bridge_ready".equals(type)) {
            loadedSourceKey = "";
            loadedLiveMode = null;
        }
        lastRequestedPlaying = null;
        lastLoop = null;
        lastMuted = null;
        lastVolumePercent = -1;
        if ("javascript_exception".equals(lastError) || "bridge_not_ready".equals(lastError)) {
            lastError = "";
        }
        if (firstReady) {
            LOGGER.info("[LusiadasVideo] Player HTML bridge ready");
        }
        applyPendingDefinition();
    }

    /**
     * Not synchronized; it only writes volatile fields.
     */
    private void handleState(VideoPlaybackState state) {
        playbackState = state;
        // Um estado sem bloqueio de autoplay limpa os erros transitórios anteriores.
        if (!state.autoplayBlocked()
            && ("javascript_exception".equals(lastError)
                || "bridge_not_ready".equals(lastError)
                || "autoplay_blocked".equals(lastError))) {
            lastError = "";
        }
    }

    private void handleBridgeError(String error) {
        // A null or blank error is recorded as "unknown".
        String code = error == null || error.isBlank() ? "unknown" : error.trim();
        lastError = code;
        if ("autoplay_blocked".equals(code)) {
            LOGGER.info("[LusiadasVideo] Autoplay with sound blocked; video will keep trying with muted fallback");
            return;
        }
        LOGGER.warn("[LusiadasVideo] Player/browser error: {}", code);
    }

    private synchronized void applyPendingDefinition() {
        if (closed || !bridgeReady || pendingDefinition == null) {
            return;
        }
        VideoScreenDefinition definition = pendingDefinition;
        if (!Boolean.valueOf(definition.loop()).equals(lastLoop)) {
            execute("window.lusiadasVideo.setLoop(" + definition.loop() + ")");
            lastLoop = definition.loop();
        }

        // A source is treated as live if either the caller or the source says so. It is reloaded
        // only when its cache key or live mode changes or the page is new, so a new playback
        // position for the same source is not applied.
        boolean effectiveLive = pendingLive || definition.source().isLive();
        boolean sourceChanged = !definition.source().cacheKey().equals(loadedSourceKey);
        boolean liveModeChanged = loadedLiveMode == null || loadedLiveMode != effectiveLive;
        if (sourceChanged || liveModeChanged) {
            execute("window.lusiadasVideo.load(" + MediaHtmlFactory.sourceObject(
                definition.source(),
                definition.playbackPositionSeconds(),
                effectiveLive
            ) + ")");
            loadedSourceKey = definition.source().cacheKey();
            loadedLiveMode = effectiveLive;
            // A fresh load resets the play state, so the play or pause below is always sent after
            // it.
            lastRequestedPlaying = null;
        }

        setVolume(pendingFinalVolume);
        // Muted whenever audio is not authorized or the volume is 0 or less, even though the
        // volume is still sent.
        setMuted(!pendingAudioAuthorized || pendingFinalVolume <= 0.0D);
        if (definition.playing()) {
            play();
        } else {
            pause();
        }
    }

    private void execute(String script) {
        // Each script is wrapped so a thrown exception comes back through the console as a
        // javascript_exception error. handleBridgeReady and handleState later clear that error.
        browser.executeJavaScript("try{" + script + ";}catch(e){console.info('LUSIADAS_VIDEO:{\"type\":\"error\",\"code\":\"javascript_exception\"}');}");
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        if (bridgeReady) {
            try {
                // Força o envio de mute e pausa antes de destruir o navegador.
                lastMuted = null;
                lastRequestedPlaying = null;
                setMuted(true);
                pause();
            } catch (Exception ignored) {
                // Destruir o navegador continua obrigatório mesmo quando a página ainda não respondeu.
            }
        }
        // Set only after the final mute and pause, because setMuted and pause do nothing once
        // closed is true.
        closed = true;
        browser.close();
    }
}
