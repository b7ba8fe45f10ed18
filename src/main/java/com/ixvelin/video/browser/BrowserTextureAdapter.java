/*
 * Yields the browser's texture identifier only once the browser reports the texture ready, and
 * null before that or for a null browser; isReady is just that null check.
 */
package com.ixvelin.video.browser;

import net.minecraft.class_2960;

/** Expõe a textura Minecraft mais recente renderizada pelo navegador. */
public final class BrowserTextureAdapter {
    private final BrowserHandle browser;

    public BrowserTextureAdapter(BrowserHandle browser) {
        this.browser = browser;
    }

    public boolean isReady() {
        return texture() != null;
    }

    public class_2960 texture() {
        if (browser == null || !browser.isTextureReady()) {
            return null;
        }
        return browser.getTextureIdentifier();
    }
}
