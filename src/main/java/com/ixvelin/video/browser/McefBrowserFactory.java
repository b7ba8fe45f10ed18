/*
 * Implements BrowserRuntime on top of MCEF: availability follows MCEF initialization, and each
 * browser is wrapped in a Handle that forwards calls to the MCEFBrowser. Every Handle registers
 * its own display handler with the shared MCEF client. That handler forwards only the console
 * messages of its own browser to the listener. Closing first disables forwarding, then tries to
 * unregister the handler, then closes the browser.
 */
package com.ixvelin.video.browser;

import com.cinemamod.mcef.MCEF;
import com.cinemamod.mcef.MCEFBrowser;

import java.util.function.Consumer;

import net.minecraft.class_2960;

import org.cef.CefSettings;
import org.cef.browser.CefBrowser;
import org.cef.handler.CefDisplayHandler;
import org.cef.handler.CefDisplayHandlerAdapter;

/** Adapts real MCEF references to package-local interfaces used by the manager. */
public final class McefBrowserFactory implements BrowserRuntime {
    @Override
    public boolean isAvailable() {
        return MCEF.isInitialized();
    }

    @Override
    public BrowserHandle createBrowser(String url, int width, int height) {
        return new Handle(MCEF.createBrowser(url, false, width, height));
    }

    private static final class Handle implements BrowserHandle {
        private final MCEFBrowser browser;
        private final CefDisplayHandler displayHandler;
        /**
         * Volatile so that a close() on one thread is seen by console callbacks arriving on
         * another.
         */
        private volatile boolean active = true;
        /**
         * A no-op default, so console messages that arrive before a listener is set are dropped
         * rather than causing a null call.
         */
        private Consumer<String> consoleListener = message -> {
        };

        private Handle(MCEFBrowser browser) {
            this.browser = browser;
            this.displayHandler = new CefDisplayHandlerAdapter() {
                @Override
                public boolean onConsoleMessage(CefBrowser cefBrowser, CefSettings.LogSeverity level,
                                                String message, String source, int line) {
                    // The MCEF client is shared by every browser, so the handler compares
                    // identifiers to skip other browsers' messages, and it stops forwarding once
                    // the handle is closed.
                    if (!active || cefBrowser == null || cefBrowser.getIdentifier() != browser.getIdentifier()) {
                        return false;
                    }
                    consoleListener.accept(message);
                    // Messages of this browser are consumed here and not passed on to the default handling.
                    return true;
                }
            };
            MCEF.getClient().addDisplayHandler(displayHandler);
        }

        @Override
        public void loadUrl(String url) {
            browser.loadURL(url);
        }

        @Override
        public void executeJavaScript(String script) {
            browser.executeJavaScript(script, YoutubeHtmlFactory.playerUrl(), 0);
        }

        @Override
        public void resize(int width, int height) {
            browser.resize(width, height);
        }

        @Override
        public boolean isTextureReady() {
            return browser.isTextureReady();
        }

        @Override
        public class_2960 getTextureIdentifier() {
            return browser.getTextureLocation();
        }

        @Override
        public boolean isLoading() {
            return browser.isLoading();
        }

        @Override
        public void setConsoleListener(Consumer<String> listener) {
            // Passing null restores the no-op listener, so the console callback never sees null.
            this.consoleListener = listener == null ? message -> {
            } : listener;
        }

        @Override
        public void close() {
            // Cleared first so that, if removing the handler fails, the handler left registered no
            // longer forwards messages.
            active = false;
            try {
                // removeDisplayHandler is looked up reflectively; if the client lacks it, the
                // failure is ignored and only the active flag stops forwarding.
                MCEF.getClient().getClass().getMethod("removeDisplayHandler", CefDisplayHandler.class)
                    .invoke(MCEF.getClient(), displayHandler);
            } catch (ReflectiveOperationException ignored) {
                // The handler cannot always be removed; the browser is closed regardless.
            }
            browser.close();
        }
    }
}
