package com.ixvelin.video.browser;

import com.ixvelin.video.model.MediaProvider;
import com.ixvelin.video.model.MediaSource;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/** Parser puro e sem estado. */
public final class MediaSourceParser {
    /**
     * Twitch VOD IDs must be 1 to 32 digits; TikTok post IDs must be 5 to 32 digits.
     */
    private static final Pattern TWITCH_VIDEO_ID = Pattern.compile("^[0-9]{1,32}$");
    private static final Pattern TIKTOK_POST_ID = Pattern.compile("^[0-9]{5,32}$");
    /**
     * Single-segment Twitch paths with these names are site pages, not channels, so they never
     * become live sources; the lookup uses the lowercased segment.
     */
    private static final Set<String> TWITCH_RESERVED_PATHS = Set.of(
        "about", "directory", "downloads", "inventory", "jobs", "login",
        "p", "popout", "settings", "signup", "subscriptions", "turbo",
        "videos", "wallet"
    );

    private MediaSourceParser() {
    }

    public static Optional<MediaSource> parse(String rawInput) {
        if (rawInput == null) {
            return Optional.empty();
        }
        String input = rawInput.trim();
        if (input.isEmpty()) {
            return Optional.empty();
        }

        // Aceita também um ID do YouTube sem URL.
        if (MediaSource.isValidYoutubeId(input)) {
            return Optional.of(MediaSource.youtubeVideo(input, input));
        }

        try {
            URI uri = parseUri(input);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            // Rejects URIs with no host or a scheme other than http or https, case-insensitively.
            if (host == null || scheme == null || (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))) {
                return Optional.empty();
            }

            String normalizedHost = host.toLowerCase();
            return parseYoutube(uri, normalizedHost, input)
                .or(() -> parseTwitch(uri, normalizedHost, input))
                .or(() -> parseTikTok(uri, normalizedHost, input));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Keeps only YouTube results.
     */
    public static Optional<String> extractYoutubeVideoId(String rawInput) {
        // Runs the full parse and drops Twitch and TikTok results, so a Twitch link yields empty
        // here.
        return parse(rawInput)
            .filter(source -> source.provider() == MediaProvider.YOUTUBE)
            .map(MediaSource::id);
    }

    private static URI parseUri(String input) {
        URI uri = URI.create(input);
        if (uri.getHost() == null && !input.contains("://")) {
            return URI.create("https://" + input);
        }
        return uri;
    }

    private static Optional<MediaSource> parseYoutube(URI uri, String host, String originalInput) {
        // For short links the ID is the first path segment; the query string is ignored.
        if ("youtu.be".equals(host)) {
            return pathSegment(uri.getPath(), 0)
                .filter(MediaSource::isValidYoutubeId)
                .map(id -> MediaSource.youtubeVideo(id, originalInput));
        }

        // Only the bare, www and m hosts are accepted; any other host falls through to the Twitch
        // and TikTok parsers.
        if (!"youtube.com".equals(host) && !"www.youtube.com".equals(host) && !"m.youtube.com".equals(host)) {
            return Optional.empty();
        }

        String path = uri.getPath() == null ? "" : uri.getPath();
        // The path must equal "/watch" exactly, so "/watch/" with a trailing slash yields empty.
        if ("/watch".equals(path)) {
            return queryParam(uri.getRawQuery(), "v")
                .filter(MediaSource::isValidYoutubeId)
                .map(id -> MediaSource.youtubeVideo(id, originalInput));
        }
        // For /shorts/ and /embed/ the ID is segment 1, because segment 0 is the prefix itself.
        if (path.startsWith("/shorts/")) {
            return pathSegment(path, 1)
                .filter(MediaSource::isValidYoutubeId)
                .map(id -> MediaSource.youtubeVideo(id, originalInput));
        }
        if (path.startsWith("/embed/")) {
            return pathSegment(path, 1)
                .filter(MediaSource::isValidYoutubeId)
                .map(id -> MediaSource.youtubeVideo(id, originalInput));
        }
        return Optional.empty();
    }

    private static Optional<MediaSource> parseTwitch(URI uri, String host, String originalInput) {
        List<String> segments = pathSegments(uri.getPath());
        // On the clips host the first segment is taken as the clip slug with no format check, and
        // an empty path yields empty.
        if ("clips.twitch.tv".equals(host)) {
            return segments.isEmpty()
                ? Optional.empty()
                : Optional.of(MediaSource.twitchClip(segments.getFirst(), originalInput));
        }

        if (!"twitch.tv".equals(host) && !"www.twitch.tv".equals(host) && !"m.twitch.tv".equals(host)) {
            return Optional.empty();
        }
        // Examples: /videos/123 gives a VOD, /name/clip/slug gives a clip without checking segment
        // 0, /name gives a live channel unless reserved, and /directory or any other two-segment
        // path yields empty.
        if (segments.size() >= 2 && "videos".equalsIgnoreCase(segments.get(0)) && TWITCH_VIDEO_ID.matcher(segments.get(1)).matches()) {
            return Optional.of(MediaSource.twitchVideo(segments.get(1), originalInput));
        }
        if (segments.size() >= 3 && "clip".equalsIgnoreCase(segments.get(1))) {
            return Optional.of(MediaSource.twitchClip(segments.get(2), originalInput));
        }
        if (segments.size() == 1) {
            String channel = segments.getFirst();
            if (!TWITCH_RESERVED_PATHS.contains(channel.toLowerCase())) {
                return Optional.of(MediaSource.twitchLive(channel, originalInput));
            }
        }
        return Optional.empty();
    }

    private static Optional<MediaSource> parseTikTok(URI uri, String host, String originalInput) {
        if (!"tiktok.com".equals(host) && !"www.tiktok.com".equals(host) && !"m.tiktok.com".equals(host)) {
            return Optional.empty();
        }
        List<String> segments = pathSegments(uri.getPath());
        // Both /@user/video/ID and /player/v1/ID resolve to the numeric post ID; the username
        // segment is not kept.
        if (segments.size() >= 3
            && segments.get(0).startsWith("@")
            && "video".equalsIgnoreCase(segments.get(1))
            && TIKTOK_POST_ID.matcher(segments.get(2)).matches()) {
            return Optional.of(MediaSource.tiktokPost(segments.get(2), originalInput));
        }
        if (segments.size() >= 3
            && "player".equalsIgnoreCase(segments.get(0))
            && "v1".equalsIgnoreCase(segments.get(1))
            && TIKTOK_POST_ID.matcher(segments.get(2)).matches()) {
            return Optional.of(MediaSource.tiktokPost(segments.get(2), originalInput));
        }
        return Optional.empty();
    }

    /**
     * Splits the raw query on '&' before decoding, so an encoded '&' stays inside its value. Pairs
     * with no '=' or an empty key are skipped, and the first matching key wins: "v=a&v=b" gives
     * "a".
     */
    private static Optional<String> queryParam(String rawQuery, String name) {
        if (rawQuery == null || rawQuery.isBlank()) {
            return Optional.empty();
        }
        for (String pair : rawQuery.split("&")) {
            int separator = pair.indexOf('=');
            if (separator <= 0) {
                continue;
            }
            String key = URLDecoder.decode(pair.substring(0, separator), StandardCharsets.UTF_8);
            if (name.equals(key)) {
                return Optional.of(URLDecoder.decode(pair.substring(separator + 1), StandardCharsets.UTF_8));
            }
        }
        return Optional.empty();
    }

    private static Optional<String> pathSegment(String path, int index) {
        List<String> segments = pathSegments(path);
        // An out-of-range index gives empty rather than throwing.
        return index >= 0 && index < segments.size()
            ? Optional.of(segments.get(index))
            : Optional.empty();
    }

    private static List<String> pathSegments(String path) {
        if (path == null || path.isBlank()) {
            return List.of();
        }
        // Blank parts are dropped, so "/shorts//abc/" becomes [shorts, abc] and repeated or
        // trailing slashes do not shift indices.
        return Arrays.stream(path.split("/"))
            .filter(part -> !part.isBlank())
            .toList();
    }
}
