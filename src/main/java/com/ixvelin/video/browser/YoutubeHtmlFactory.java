/*
 * Static facade that passes each call straight to MediaHtmlFactory; McefBrowserFactory uses its
 * playerUrl as the script source URL.
 */
package com.ixvelin.video.browser;

/** Delega ao MediaHtmlFactory. */
public final class YoutubeHtmlFactory {
    private YoutubeHtmlFactory() {
    }

    public static String playerUrl() {
        return MediaHtmlFactory.playerUrl();
    }

    public static String playerOrigin() {
        return MediaHtmlFactory.playerOrigin();
    }

    public static String jsString(String value) {
        return MediaHtmlFactory.jsString(value);
    }
}
