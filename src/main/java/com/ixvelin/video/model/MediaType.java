/*
 * parse trims the text and upper-cases it in the root locale, so "live" gives LIVE; null, blank or
 * unknown text gives empty.
 */
package com.ixvelin.video.model;

import java.util.Locale;
import java.util.Optional;

public enum MediaType {
    VIDEO,
    LIVE,
    CLIP,
    POST;

    public static Optional<MediaType> parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }

        try {
            return Optional.of(MediaType.valueOf(raw.trim().toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }
}
