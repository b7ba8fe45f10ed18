/*
 * Describes one placed screen: where it sits, its size and facing, what it plays and how playback
 * is timed, plus volume, distance limits and the size of the browser surface. The compact
 * constructor checks every field, and each withX method builds a full copy through that same
 * constructor, so a copy with an out-of-range value throws just as a new instance would. Playback
 * timing is kept as a position plus the epoch it was valid at, which estimatedPlaybackPosition
 * extrapolates forward while playing.
 */
package com.ixvelin.video.model;

import java.util.Objects;
import java.util.UUID;
import java.util.regex.Pattern;

public record VideoScreenDefinition(
        UUID id,
        String name,
        String serverAddress,
        String dimension,
        double x,
        double y,
        double z,
        ScreenFacing facing,
        double width,
        double height,
        MediaSource source,
        boolean enabled,
        boolean playing,
        boolean loop,
        double playbackPositionSeconds,
        long synchronizationEpochMillis,
        double volume,
        double renderDistance,
        double audioDistance,
        int browserWidth,
        int browserHeight
) {
    /**
     * These limits apply to the trimmed strings that requireLimited returns.
     */
    public static final int MAX_NAME_LENGTH = 64;
    public static final int MAX_DIMENSION_LENGTH = 96;
    public static final int MAX_SERVER_ADDRESS_LENGTH = 255;
    /**
     * Width and height share this inclusive range of 0.25 to 64.
     */
    public static final double MIN_SIZE = 0.25D;
    public static final double MAX_SIZE = 64.0D;
    /**
     * Render and audio distances have separate bounds; audio tops out at 128, half the render
     * maximum.
     */
    public static final double MIN_RENDER_DISTANCE = 1.0D;
    public static final double MAX_RENDER_DISTANCE = 256.0D;
    public static final double MIN_AUDIO_DISTANCE = 1.0D;
    public static final double MAX_AUDIO_DISTANCE = 128.0D;
    /**
     * The minimum 256 applies to both browser sides while the maxima differ; requireBrowserSize
     * repeats these numbers in its messages.
     */
    public static final int MIN_BROWSER_SIZE = 256;
    public static final int MAX_BROWSER_WIDTH = 1920;
    public static final int MAX_BROWSER_HEIGHT = 1080;

    /**
     * Lowercase namespace, a colon, then a lowercase path that may contain '/', e.g.
     * 'demo:worlds/main'; uppercase letters or a missing colon are rejected.
     */
    private static final Pattern DIMENSION_PATTERN = Pattern.compile("^[a-z0-9_.-]+:[a-z0-9_./-]+$");

    public VideoScreenDefinition {
        // id, facing and source are only null-checked, not reassigned, since they need no
        // normalising.
        Objects.requireNonNull(id, "id");
        name = requireLimited("name", name, MAX_NAME_LENGTH);
        serverAddress = requireLimited("serverAddress", serverAddress, MAX_SERVER_ADDRESS_LENGTH);
        dimension = requireLimited("dimension", dimension, MAX_DIMENSION_LENGTH);
        Objects.requireNonNull(facing, "facing");
        Objects.requireNonNull(source, "source");

        // Checked on the trimmed value, so ' demo:main ' passes and is stored as 'demo:main'.
        if (!DIMENSION_PATTERN.matcher(dimension).matches()) {
            throw new IllegalArgumentException("dimension must be a namespaced id");
        }
        // Coordinates must only be finite; NaN and infinities are refused, and no range is
        // imposed.
        requireFinite("x", x);
        requireFinite("y", y);
        requireFinite("z", z);
        requireRange("width", width, MIN_SIZE, MAX_SIZE);
        requireRange("height", height, MIN_SIZE, MAX_SIZE);
        // The position must be finite and non-negative, with no upper bound tied to the media
        // length.
        requireFinite("playbackPositionSeconds", playbackPositionSeconds);
        if (playbackPositionSeconds < 0.0D) {
            throw new IllegalArgumentException("playbackPositionSeconds must be >= 0");
        }
        // Volume is a fraction from 0 to 1, inclusive at both ends.
        requireRange("volume", volume, 0.0D, 1.0D);
        requireRange("renderDistance", renderDistance, MIN_RENDER_DISTANCE, MAX_RENDER_DISTANCE);
        requireRange("audioDistance", audioDistance, MIN_AUDIO_DISTANCE, MAX_AUDIO_DISTANCE);
        requireBrowserSize(browserWidth, browserHeight);
    }

    public VideoScreenDefinition withVideo(String videoId, double startSeconds) {
        // Wraps the id as a YouTube VIDEO source, so a malformed id throws from MediaSource before
        // any copy is made.
        return this.withSource(MediaSource.youtubeVideo(videoId), startSeconds);
    }

    /**
     * Replacing the source also moves the position to startSeconds and stamps the sync epoch with
     * the current wall clock, while the playing flag is kept; the copy is validated again, so a
     * negative startSeconds throws.
     */
    public VideoScreenDefinition withSource(MediaSource newSource, double startSeconds) {
        return new VideoScreenDefinition(
                this.id,
                this.name,
                this.serverAddress,
                this.dimension,
                this.x,
                this.y,
                this.z,
                this.facing,
                this.width,
                this.height,
                newSource,
                this.enabled,
                this.playing,
                this.loop,
                startSeconds,
                System.currentTimeMillis(),
                this.volume,
                this.renderDistance,
                this.audioDistance,
                this.browserWidth,
                this.browserHeight
        );
    }

    /**
     * Unlike withSource, the caller supplies the epoch, so a position and the time it was valid
     * are recorded together; the source stays unchanged.
     */
    public VideoScreenDefinition withPlayback(boolean newPlaying, double positionSeconds, long epochMillis) {
        return new VideoScreenDefinition(
                this.id,
                this.name,
                this.serverAddress,
                this.dimension,
                this.x,
                this.y,
                this.z,
                this.facing,
                this.width,
                this.height,
                this.source,
                this.enabled,
                newPlaying,
                this.loop,
                positionSeconds,
                epochMillis,
                this.volume,
                this.renderDistance,
                this.audioDistance,
                this.browserWidth,
                this.browserHeight
        );
    }

    /**
     * Moving, resizing, turning, enabling or changing volume all keep the playback position and
     * sync epoch as they are, so playback timing is unaffected.
     */
    public VideoScreenDefinition withPosition(double newX, double newY, double newZ) {
        return new VideoScreenDefinition(
                this.id,
                this.name,
                this.serverAddress,
                this.dimension,
                newX,
                newY,
                newZ,
                this.facing,
                this.width,
                this.height,
                this.source,
                this.enabled,
                this.playing,
                this.loop,
                this.playbackPositionSeconds,
                this.synchronizationEpochMillis,
                this.volume,
                this.renderDistance,
                this.audioDistance,
                this.browserWidth,
                this.browserHeight
        );
    }

    /**
     * Both sides are checked again against 0.25 to 64, so one bad value rejects the whole copy.
     */
    public VideoScreenDefinition withSize(double newWidth, double newHeight) {
        return new VideoScreenDefinition(
                this.id,
                this.name,
                this.serverAddress,
                this.dimension,
                this.x,
                this.y,
                this.z,
                this.facing,
                newWidth,
                newHeight,
                this.source,
                this.enabled,
                this.playing,
                this.loop,
                this.playbackPositionSeconds,
                this.synchronizationEpochMillis,
                this.volume,
                this.renderDistance,
                this.audioDistance,
                this.browserWidth,
                this.browserHeight
        );
    }

    /**
     * A null facing throws NullPointerException from the constructor.
     */
    public VideoScreenDefinition withFacing(ScreenFacing newFacing) {
        return new VideoScreenDefinition(
                this.id,
                this.name,
                this.serverAddress,
                this.dimension,
                this.x,
                this.y,
                this.z,
                newFacing,
                this.width,
                this.height,
                this.source,
                this.enabled,
                this.playing,
                this.loop,
                this.playbackPositionSeconds,
                this.synchronizationEpochMillis,
                this.volume,
                this.renderDistance,
                this.audioDistance,
                this.browserWidth,
                this.browserHeight
        );
    }

    public VideoScreenDefinition withEnabled(boolean newEnabled) {
        return new VideoScreenDefinition(
                this.id,
                this.name,
                this.serverAddress,
                this.dimension,
                this.x,
                this.y,
                this.z,
                this.facing,
                this.width,
                this.height,
                this.source,
                newEnabled,
                this.playing,
                this.loop,
                this.playbackPositionSeconds,
                this.synchronizationEpochMillis,
                this.volume,
                this.renderDistance,
                this.audioDistance,
                this.browserWidth,
                this.browserHeight
        );
    }

    /**
     * A volume outside 0 to 1 throws rather than being clamped.
     */
    public VideoScreenDefinition withVolume(double newVolume) {
        return new VideoScreenDefinition(
                this.id,
                this.name,
                this.serverAddress,
                this.dimension,
                this.x,
                this.y,
                this.z,
                this.facing,
                this.width,
                this.height,
                this.source,
                this.enabled,
                this.playing,
                this.loop,
                this.playbackPositionSeconds,
                this.synchronizationEpochMillis,
                newVolume,
                this.renderDistance,
                this.audioDistance,
                this.browserWidth,
                this.browserHeight
        );
    }

    @Deprecated
    public String youtubeVideoId() {
        // Returns source.id() for any provider and type.
        return this.source.id();
    }

    /**
     * Uses x, y and z as stored, without offsetting by width, height or facing. Example: screen at
     * (0, 64, 0) and point (3, 64, 4) give 9 + 0 + 16 = 25, the square of distance 5; skipping the
     * square root keeps it cheap.
     */
    public double centerDistanceSquared(double px, double py, double pz) {
        double dx = this.x - px;
        double dy = this.y - py;
        double dz = this.z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double estimatedPlaybackPosition(long receivedAtMillis, long nowMillis) {
        // A paused screen reports exactly the stored position, whatever the timestamps.
        if (!this.playing) {
            return this.playbackPositionSeconds;
        }

        // An epoch of zero or less means none was recorded, so timing falls back to when the
        // definition was received.
        long baseEpoch = this.synchronizationEpochMillis > 0L ? this.synchronizationEpochMillis : receivedAtMillis;
        // Elapsed time is clamped at zero so a clock behind the epoch does not rewind playback.
        // Example: position 30 s, epoch 10000, now 12500 gives 32.5 s.
        double elapsedSeconds = Math.max(0L, nowMillis - baseEpoch) / 1000.0D;
        return Math.max(0.0D, this.playbackPositionSeconds + elapsedSeconds);
    }

    /**
     * Same trim, empty and length rules that MediaSource applies to its id.
     */
    private static String requireLimited(String field, String value, int maxLength) {
        if (value == null) {
            throw new IllegalArgumentException(field + " is required");
        }
        String trimmed = value.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException(field + " is empty");
        }
        if (trimmed.length() > maxLength) {
            throw new IllegalArgumentException(field + " is too long");
        }
        return trimmed;
    }

    private static void requireFinite(String field, double value) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(field + " must be finite");
        }
    }

    private static void requireRange(String field, double value, double min, double max) {
        // Finiteness is checked first, since NaN compares false against both bounds and would
        // otherwise pass the range test.
        requireFinite(field, value);
        if (value < min || value > max) {
            throw new IllegalArgumentException(field + " must be between " + min + " and " + max);
        }
    }

    private static void requireBrowserSize(int width, int height) {
        // Bounds are inclusive: 256 and 1920 pass, while 255 or 1921 throw.
        if (width < MIN_BROWSER_SIZE || width > MAX_BROWSER_WIDTH) {
            throw new IllegalArgumentException("browserWidth must be between 256 and 1920");
        }
        if (height < MIN_BROWSER_SIZE || height > MAX_BROWSER_HEIGHT) {
            throw new IllegalArgumentException("browserHeight must be between 256 and 1080");
        }
    }
}
