/*
 * Creates one browser per screen definition through an MCEF-backed runtime. It loads the shared
 * player page at the definition's browser size and wraps the handle in a McefBrowserAdapter.
 */
package com.ixvelin.video.browser;

import com.ixvelin.video.model.VideoScreenDefinition;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Cria uma instância de navegador MCEF por tela. */
public final class BrowserManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("LusoMod/VideoBrowser");

    private final BrowserRuntime runtime = new McefBrowserFactory();

    public boolean isBrowserAvailable() {
        return runtime.isAvailable();
    }

    public McefBrowserAdapter create(VideoScreenDefinition definition) {
        // create throws if the runtime is not yet available, so callers check isBrowserAvailable
        // first.
        if (!runtime.isAvailable()) {
            throw new IllegalStateException("Chromium não está inicializado");
        }
        BrowserHandle handle = runtime.createBrowser(
            MediaHtmlFactory.playerUrl(),
            definition.browserWidth(),
            definition.browserHeight()
        );
        McefBrowserAdapter adapter = new McefBrowserAdapter(handle);
        LOGGER.debug("Browser criado para tela {}", definition.name());
        return adapter;
    }
}
