package com.ixvelin.video.browser;

/** Fábrica de navegador isolada atrás de uma interface estável. */
public interface BrowserRuntime {
    boolean isAvailable();

    /**
     * BrowserManager calls this only after isAvailable returned true.
     */
    BrowserHandle createBrowser(String url, int width, int height);
}
