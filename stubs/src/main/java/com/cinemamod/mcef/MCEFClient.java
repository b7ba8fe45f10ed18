package com.cinemamod.mcef;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.main.Main;

import org.cef.CefSettings;
import org.cef.browser.CefBrowser;
import org.cef.handler.CefDisplayHandler;

/** Stand-in for MCEF's client: holds display handlers and hands them a page's console lines. */
public final class MCEFClient {
    private final List<CefDisplayHandler> displayHandlers = new CopyOnWriteArrayList<>();

    public void addDisplayHandler(CefDisplayHandler handler) {
        displayHandlers.add(handler);
    }

    /** A page of the browser with this identifier wrote a console line. */
    public void console(int browserIdentifier, String line) {
        // The browser given to handlers throws UnsupportedOperationException on every call but
        // getIdentifier, hashCode, equals and toString, unlike a real CefBrowser, and the severity
        // is always INFO.
        CefBrowser browser = (CefBrowser) Proxy.newProxyInstance(CefBrowser.class.getClassLoader(), new Class<?>[] { CefBrowser.class },
            (proxy, method, args) -> switch (method.getName()) {
                case "getIdentifier" -> browserIdentifier;
                case "hashCode" -> browserIdentifier;
                case "equals" -> proxy == args[0];
                case "toString" -> "CefBrowser#" + browserIdentifier;
                default -> throw new UnsupportedOperationException(method.getName());
            });
        for (CefDisplayHandler handler : displayHandlers) {
            if (handler.onConsoleMessage(browser, CefSettings.LogSeverity.LOGSEVERITY_INFO, line, "", 0)) {
                return;
            }
        }
        Main.print("[mcef]", "browser " + browserIdentifier + " console: " + line);
    }
}
