/*
 * Browser operations the rest of the addon relies on, with close() redeclared without a checked
 * exception so callers need no catch.
 */
package com.ixvelin.video.browser;

import java.util.function.Consumer;

import net.minecraft.class_2960;

/** Recurso de navegador abstraído da implementação concreta. */
public interface BrowserHandle extends AutoCloseable {
    void loadUrl(String url);

    void executeJavaScript(String script);

    void resize(int width, int height);

    boolean isTextureReady();

    class_2960 getTextureIdentifier();

    boolean isLoading();

    void setConsoleListener(Consumer<String> listener);

    @Override
    void close();
}
