package com.cinemamod.mcef;

import java.util.Map;

/** Stand-in for MCEF's MIMEUtil: the types of the files a page is made of. */
public final class MIMEUtil {
    private static final Map<String, String> TYPES = Map.of(
        "html", "text/html",
        "htm", "text/html",
        "js", "text/javascript",
        "css", "text/css",
        "json", "application/json",
        "png", "image/png",
        "svg", "image/svg+xml"
    );

    private MIMEUtil() {
    }

    public static String mimeFromExtension(String extension) {
        return TYPES.get(extension);
    }
}
