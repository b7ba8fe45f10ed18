/*
 * parse trims the text and upper-cases it in the root locale, so " twitch " gives TWITCH; null,
 * blank or unknown text gives empty.
 */
package com.ixvelin.video.model;

import java.util.Locale;
import java.util.Optional;

public enum MediaProvider {
    YOUTUBE,
    TWITCH,
    TIKTOK;

    public static Optional<MediaProvider> parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }

        try {
            return Optional.of(MediaProvider.valueOf(raw.trim().toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }
}
