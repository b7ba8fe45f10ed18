/*
 * Identifies a playable item as a provider, a media type and an id, plus an optional source URL,
 * and refuses any combination it does not recognise at construction. The compact constructor trims
 * and length-checks the strings, then validateCombination matches the id against a pattern chosen
 * by provider and type, so every instance has passed these checks. The static factories only fix
 * provider and type. The capability and key methods read the already validated fields without
 * further checks.
 */
package com.ixvelin.video.model;

import java.util.Locale;
import java.util.Objects;
import java.util.regex.Pattern;

public record MediaSource(MediaProvider provider, MediaType type, String id, String originalUrl) {
    /**
     * Applies to the trimmed id and equals the longest pattern below (clip slugs up to 128), so
     * for most ids the patterns decide, not this limit.
     */
    public static final int MAX_ID_LENGTH = 128;
    public static final int MAX_ORIGINAL_URL_LENGTH = 512;

    /**
     * Exactly 11 characters from letters, digits, underscore and hyphen; used for YouTube LIVE ids
     * as well as VIDEO ids, and by isValidYoutubeId.
     */
    private static final Pattern YOUTUBE_ID_PATTERN = Pattern.compile("^[A-Za-z0-9_-]{11}$");
    private static final Pattern TWITCH_CHANNEL_PATTERN = Pattern.compile("^[A-Za-z0-9_]{3,25}$");
    /**
     * Twitch video ids and TikTok post ids are digits only, 1 to 32 and 5 to 32 long respectively.
     */
    private static final Pattern TWITCH_VIDEO_PATTERN = Pattern.compile("^[0-9]{1,32}$");
    private static final Pattern TWITCH_CLIP_PATTERN = Pattern.compile("^[A-Za-z0-9_-]{3,128}$");
    private static final Pattern TIKTOK_POST_PATTERN = Pattern.compile("^[0-9]{5,32}$");

    public MediaSource {
        provider = Objects.requireNonNull(provider, "provider");
        type = Objects.requireNonNull(type, "type");
        // Runs before validateCombination so the id is non-null and trimmed; otherwise a null id
        // would fail inside the matcher, and a padded id such as ' 12345 ' would fail the digit
        // pattern.
        id = requireLimited("id", id, MAX_ID_LENGTH);
        // Null is accepted and stored as an empty string, so originalUrl() never returns null.
        originalUrl = optionalLimited("originalUrl", originalUrl, MAX_ORIGINAL_URL_LENGTH);
        validateCombination(provider, type, id);
    }

    public static MediaSource youtubeVideo(String videoId) {
        return youtubeVideo(videoId, "");
    }

    public static MediaSource youtubeVideo(String videoId, String originalUrl) {
        return new MediaSource(MediaProvider.YOUTUBE, MediaType.VIDEO, videoId, originalUrl);
    }

    public static MediaSource twitchLive(String channel, String originalUrl) {
        return new MediaSource(MediaProvider.TWITCH, MediaType.LIVE, channel, originalUrl);
    }

    public static MediaSource twitchVideo(String videoId, String originalUrl) {
        return new MediaSource(MediaProvider.TWITCH, MediaType.VIDEO, videoId, originalUrl);
    }

    public static MediaSource twitchClip(String clipSlug, String originalUrl) {
        return new MediaSource(MediaProvider.TWITCH, MediaType.CLIP, clipSlug, originalUrl);
    }

    public static MediaSource tiktokPost(String postId, String originalUrl) {
        return new MediaSource(MediaProvider.TIKTOK, MediaType.POST, postId, originalUrl);
    }

    public boolean isLive() {
        return this.type == MediaType.LIVE;
    }

    public boolean supportsTimelineSync() {
        // True for VIDEO and POST and for any type other than LIVE and CLIP.
        return this.type != MediaType.LIVE && this.type != MediaType.CLIP;
    }

    public boolean supportsPreciseVolume() {
        return this.provider != MediaProvider.TIKTOK;
    }

    public String cacheKey() {
        // Keeps the type so a Twitch channel named 12345 and the Twitch video 12345 get distinct
        // keys: TWITCH:LIVE:12345 and TWITCH:VIDEO:12345.
        return this.provider.name() + ':' + this.type.name() + ':' + this.id;
    }

    public String displayName() {
        // Omits the type, so both of those sources display as twitch:12345; Locale.ROOT keeps the
        // lowercasing independent of the default locale.
        return this.provider.name().toLowerCase(Locale.ROOT) + ':' + this.id;
    }

    public static boolean isValidYoutubeId(String value) {
        // Does not trim, unlike the constructor, so a value with surrounding spaces fails here
        // even though youtubeVideo would accept it.
        return value != null && YOUTUBE_ID_PATTERN.matcher(value).matches();
    }

    private static void validateCombination(MediaProvider provider, MediaType type, String id) {
        // For TWITCH the type selects which pattern the id must match, and any type besides LIVE,
        // VIDEO and CLIP is refused.
        switch (provider) {
            case YOUTUBE -> {
                if (type != MediaType.VIDEO && type != MediaType.LIVE) {
                    throw new IllegalArgumentException("YouTube only supports VIDEO or LIVE media types");
                }
                if (!YOUTUBE_ID_PATTERN.matcher(id).matches()) {
                    throw new IllegalArgumentException("YouTube video id is invalid");
                }
            }
            case TWITCH -> {
                if (type == MediaType.LIVE) {
                    if (!TWITCH_CHANNEL_PATTERN.matcher(id).matches()) {
                        throw new IllegalArgumentException("Twitch channel is invalid");
                    }
                } else if (type == MediaType.VIDEO) {
                    if (!TWITCH_VIDEO_PATTERN.matcher(id).matches()) {
                        throw new IllegalArgumentException("Twitch video id is invalid");
                    }
                } else if (type == MediaType.CLIP) {
                    if (!TWITCH_CLIP_PATTERN.matcher(id).matches()) {
                        throw new IllegalArgumentException("Twitch clip slug is invalid");
                    }
                } else {
                    throw new IllegalArgumentException("Twitch only supports LIVE, VIDEO or CLIP media types");
                }
            }
            case TIKTOK -> {
                if (type != MediaType.POST) {
                    throw new IllegalArgumentException("TikTok only supports POST media type");
                }
                if (!TIKTOK_POST_PATTERN.matcher(id).matches()) {
                    throw new IllegalArgumentException("TikTok post id is invalid");
                }
            }
        }
    }

    private static String requireLimited(String field, String value, int maxLength) {
        if (value == null) {
            throw new IllegalArgumentException(field + " is required");
        }
        // Trims before the empty and length checks, so '   ' counts as empty and the limit applies
        // to the stored, trimmed text.
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException(field + " is empty");
        }
        if (trimmed.length() > maxLength) {
            throw new IllegalArgumentException(field + " is too long");
        }
        return trimmed;
    }

    private static String optionalLimited(String field, String value, int maxLength) {
        // Same trim and length rule as requireLimited, but null or blank input is allowed.
        String trimmed = value == null ? "" : value.trim();
        if (trimmed.length() > maxLength) {
            throw new IllegalArgumentException(field + " is too long");
        }
        return trimmed;
    }
}
