/*
 * Forwards client lifecycle events to VideoScreenManager: a disconnect calls clearSession, and
 * stopping calls close.
 */
package com.ixvelin.video.runtime;

public final class VideoLifecycleManager {
    private final VideoScreenManager screenManager;

    public VideoLifecycleManager(VideoScreenManager screenManager) {
        this.screenManager = screenManager;
    }

    public void onDisconnect() {
        screenManager.clearSession();
    }

    public void onStopping() {
        screenManager.close();
    }
}
