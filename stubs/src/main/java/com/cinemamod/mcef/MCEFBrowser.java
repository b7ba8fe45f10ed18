/*
 * Prints each call as an [mcef] line. Unlike MCEF, whose browser loads pages in Chromium, loadURL
 * here finishes at once, and executeJavaScript prints the script instead of running it.
 */
package com.cinemamod.mcef;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.class_2960;
import net.minecraft.client.main.Main;

/**
 * Stand-in for MCEF's browser: a mod:// URL is requested through ModScheme, as Chromium would,
 * and what came back is printed; a served page gives a ready texture. Scripts are printed.
 */
public class MCEFBrowser {
    private final int identifier;
    private boolean loading = true;
    private boolean textureReady;

    MCEFBrowser(int identifier, String url, int width, int height) {
        this.identifier = identifier;
        Main.print("[mcef]", "browser " + identifier + " created " + width + "x" + height);
        loadURL(url);
    }

    public int getIdentifier() {
        return identifier;
    }

    public void loadURL(String url) {
        ModScheme scheme = new ModScheme(url);
        byte[] body = null;
        if (url.startsWith("mod://") && scheme.processRequest(null, new Callback())) {
            try (InputStream in = scheme.stream()) {
                body = in.readAllBytes();
            } catch (IOException ex) {
                body = null;
            }
        }
        loading = false;
        textureReady = body != null;
        Main.print("[mcef]", "browser " + identifier + " " + url + (body == null
            ? " not found" : " served " + scheme.contentType() + " " + body.length + " bytes"));
    }

    public void executeJavaScript(String script, String sourceUrl, int line) {
        Main.print("[mcef]", "browser " + identifier + " js: " + script);
    }

    public void resize(int width, int height) {
        Main.print("[mcef]", "browser " + identifier + " resized " + width + "x" + height);
    }

    public boolean isTextureReady() {
        return textureReady;
    }

    public class_2960 getTextureLocation() {
        return class_2960.method_60655("mcef", "browser_" + identifier);
    }

    public boolean isLoading() {
        return loading;
    }

    public void close() {
        Main.print("[mcef]", "browser " + identifier + " closed");
    }

    private static final class Callback implements org.cef.callback.CefCallback {
        @Override
        public void Continue() {
        }

        @Override
        public void cancel() {
        }
    }
}
