/*
 * Keeps the per-screen runtime state that VideoScreenManager drives each tick: the latest screen
 * definition, whether it plays as live, an optional browser adapter, and timestamps. The manager
 * reads these timestamps through the should/can methods and records its actions through the mark
 * methods. This limits volume pushes to one per 250 ms, sync checks to one per 4 s and seeks to
 * one per 8 s. It also lets the manager close browsers that have gone unused.
 */
package com.ixvelin.video.runtime;

import com.ixvelin.video.browser.McefBrowserAdapter;
import com.ixvelin.video.model.VideoScreenDefinition;

public final class VideoScreenInstance implements AutoCloseable {
    private static final long VOLUME_UPDATE_INTERVAL_MS = 250L;
    private static final long SYNC_CHECK_INTERVAL_MS = 4000L;
    private static final long MINIMUM_SEEK_INTERVAL_MS = 8000L;
    private VideoScreenDefinition definition;
    private boolean live;
    private McefBrowserAdapter browser;
    private boolean audioAuthorized;
    private long lastInRangeMillis;
    private long lastBrowserWantedMillis;
    private long lastVolumeUpdateMillis;
    private long lastSyncCheckMillis;
    private long lastSeekMillis;
    /**
     * A value of -1 means no volume has been applied yet. shouldUpdateVolume treats it as always
     * due, and updateDefinition clamps it to 0 before handing it to the browser.
     */
    private double lastAppliedVolume = -1.0D;
    private boolean promptedForAudio;

    /**
     * Both timestamps start at construction time, so a new instance is not already past the
     * manager's out-of-range or out-of-view timeouts. The other timestamps start at 0, so the
     * first volume push, sync check and seek are allowed at once.
     */
    public VideoScreenInstance(VideoScreenDefinition definition) {
        this.definition = definition;
        long now = System.currentTimeMillis();
        this.lastInRangeMillis = now;
        this.lastBrowserWantedMillis = now;
    }

    public VideoScreenDefinition definition() {
        return definition;
    }

    /**
     * The new state is always stored, but the browser is only re-driven when the source cache key,
     * the live flag, the playing flag or the loop flag changes, or when a non-live position moves
     * by more than 0.01 s. For example, a move from 12.000 to 12.005 is ignored.
     */
    public void updateDefinition(VideoScreenDefinition next, boolean nextIsLive) {
        boolean sourceChanged = !this.definition.source().cacheKey().equals(next.source().cacheKey());
        boolean liveChanged = this.live != nextIsLive;
        boolean playbackChanged = this.definition.playing() != next.playing()
                || !nextIsLive && Math.abs(this.definition.playbackPositionSeconds() - next.playbackPositionSeconds()) > 0.01D;
        boolean loopChanged = this.definition.loop() != next.loop();

        this.definition = next;
        this.live = nextIsLive;

        if (browser != null && (sourceChanged || liveChanged || playbackChanged || loopChanged)) {
            browser.applyDefinition(next, nextIsLive, audioAuthorized, Math.max(0.0D, lastAppliedVolume));
        }
    }

    public McefBrowserAdapter browser() {
        return browser;
    }

    public boolean hasBrowser() {
        return browser != null;
    }

    public boolean isLive() {
        return live;
    }

    /**
     * Any browser already held is closed first, so an instance owns at most one browser at a time.
     */
    public void attachBrowser(McefBrowserAdapter adapter, boolean nextIsLive, boolean volumeAuthorized, double initialVolume) {
        closeBrowserOnly();
        browser = adapter;
        live = nextIsLive;
        audioAuthorized = volumeAuthorized;
        lastAppliedVolume = initialVolume;
        lastBrowserWantedMillis = System.currentTimeMillis();
        browser.applyDefinition(definition, nextIsLive, volumeAuthorized, initialVolume);
    }

    public void markInRange(long nowMillis) {
        lastInRangeMillis = nowMillis;
    }

    public long lastInRangeMillis() {
        return lastInRangeMillis;
    }

    public void markBrowserWanted(long nowMillis) {
        lastBrowserWantedMillis = nowMillis;
    }

    public long lastBrowserWantedMillis() {
        return lastBrowserWantedMillis;
    }

    /**
     * Pushes are held to one per 250 ms. After that, a push is due only for a change of at least
     * 0.02, or for a crossing to or from zero. For example, 0.50 to 0.51 is skipped, while 0.01 to
     * 0.0 is sent.
     */
    public boolean shouldUpdateVolume(long nowMillis, double nextVolume) {
        if (nowMillis - lastVolumeUpdateMillis < VOLUME_UPDATE_INTERVAL_MS) {
            return false;
        }
        if (lastAppliedVolume < 0.0D) {
            return true;
        }
        return Math.abs(nextVolume - lastAppliedVolume) >= 0.02D
                || (nextVolume <= 0.0D && lastAppliedVolume > 0.0D)
                || (nextVolume > 0.0D && lastAppliedVolume <= 0.0D);
    }

    public void markVolumeUpdated(long nowMillis, double volume) {
        lastVolumeUpdateMillis = nowMillis;
        lastAppliedVolume = volume;
    }

    public boolean shouldCheckSync(long nowMillis) {
        return nowMillis - lastSyncCheckMillis >= SYNC_CHECK_INTERVAL_MS;
    }

    public void markSyncChecked(long nowMillis) {
        lastSyncCheckMillis = nowMillis;
    }

    public boolean canSeek(long nowMillis) {
        return nowMillis - lastSeekMillis >= MINIMUM_SEEK_INTERVAL_MS;
    }

    public void markSeek(long nowMillis) {
        lastSeekMillis = nowMillis;
    }

    public boolean promptedForAudio() {
        return promptedForAudio;
    }

    public void markPromptedForAudio() {
        promptedForAudio = true;
    }

    /**
     * Only mutes. The browser stays open, and lastAppliedVolume becomes 0 so the next volume push
     * brings the sound back.
     */
    public void silence() {
        if (browser != null) {
            browser.setMuted(true);
            browser.setVolume(0.0D);
            lastAppliedVolume = 0.0D;
        }
    }

    /**
     * The definition and timestamps are kept, so a later attachBrowser can revive the same
     * instance.
     */
    public void closeBrowserOnly() {
        if (browser != null) {
            browser.close();
            browser = null;
        }
    }

    @Override
    public void close() {
        closeBrowserOnly();
    }
}
