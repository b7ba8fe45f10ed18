package com.cinemamod.mcef;

import java.io.InputStream;

import org.cef.callback.CefCallback;
import org.cef.network.CefRequest;

/** Stand-in for MCEF's mod:// scheme handler: on its own it finds nothing. */
public class ModScheme {
    private final String url;
    private InputStream is;
    private String contentType;

    public ModScheme(String url) {
        this.url = url;
    }

    public boolean processRequest(CefRequest request, CefCallback callback) {
        return false;
    }

    InputStream stream() {
        return is;
    }

    String contentType() {
        return contentType;
    }
}
