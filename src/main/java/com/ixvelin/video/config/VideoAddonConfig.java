/*
 * Holds the video addon's user settings with their defaults, clamps them into fixed ranges, and
 * turns the "WIDTHxHEIGHT" resolution string into pixel sizes. Gson fills the fields directly, so
 * the field initializers act as defaults for absent keys, and sanitize must run after loading to
 * enforce ranges. setMasterVideoVolume is the only setter that clamps on its own. Width and height
 * are parsed again from the string on every call rather than cached.
 */
package com.ixvelin.video.config;

import com.ixvelin.video.model.VideoScreenDefinition;

public final class VideoAddonConfig {
    private boolean videosEnabled = true;
    private double masterVideoVolume = 1.0D;
    private boolean muteWhenUnfocused = true;

    private int maximumActiveBrowsers = 2;

    private double defaultRenderDistance = 96.0D;
    private double defaultAudioDistance = 32.0D;

    private String browserResolution = "960x540";

    private boolean showLoadingPlaceholder = true;
    private boolean showErrorPlaceholder = true;
    private boolean debugLogging = false;

    public boolean isVideosEnabled() {
        return videosEnabled;
    }

    public void setVideosEnabled(boolean videosEnabled) {
        this.videosEnabled = videosEnabled;
    }

    public double getMasterVideoVolume() {
        return masterVideoVolume;
    }

    public void setMasterVideoVolume(double masterVideoVolume) {
        this.masterVideoVolume = clamp(masterVideoVolume, 0.0D, 1.0D);
    }

    public boolean isMuteWhenUnfocused() {
        return muteWhenUnfocused;
    }

    public int getMaximumActiveBrowsers() {
        return maximumActiveBrowsers;
    }

    public double getDefaultRenderDistance() {
        return defaultRenderDistance;
    }

    public double getDefaultAudioDistance() {
        return defaultAudioDistance;
    }

    public String getBrowserResolution() {
        return browserResolution;
    }

    /**
     * The resolution is parsed again on each call; a string that fails to parse yields the default
     * 960 here and 540 in getBrowserHeight.
     */
    public int getBrowserWidth() {
        return parseBrowserResolution()[0];
    }

    public int getBrowserHeight() {
        return parseBrowserResolution()[1];
    }

    public boolean isShowLoadingPlaceholder() {
        return showLoadingPlaceholder;
    }

    public boolean isShowErrorPlaceholder() {
        return showErrorPlaceholder;
    }

    public boolean isDebugLogging() {
        return debugLogging;
    }

    public void setDebugLogging(boolean debugLogging) {
        this.debugLogging = debugLogging;
    }

    /**
     * Normalizes every numeric field in place and rewrites the resolution in its canonical form: "
     * 1280X720" becomes "1280x720" and an unreadable value becomes "960x540".
     * maximumActiveBrowsers goes through the double clamp, so 0 becomes 1 and 9 becomes 4.
     */
    public void sanitize() {
        masterVideoVolume = clamp(masterVideoVolume, 0.0D, 1.0D);
        maximumActiveBrowsers = (int) clamp(maximumActiveBrowsers, 1.0D, 4.0D);
        defaultRenderDistance = clamp(defaultRenderDistance, VideoScreenDefinition.MIN_RENDER_DISTANCE, VideoScreenDefinition.MAX_RENDER_DISTANCE);
        defaultAudioDistance = clamp(defaultAudioDistance, VideoScreenDefinition.MIN_AUDIO_DISTANCE, VideoScreenDefinition.MAX_AUDIO_DISTANCE);
        int[] resolution = parseBrowserResolution();
        browserResolution = resolution[0] + "x" + resolution[1];
    }

    private int[] parseBrowserResolution() {
        // A null string parses like an empty one and falls back to the default; trimming and
        // lowercasing let "1280X720 " parse as 1280 by 720.
        String value = browserResolution == null ? "" : browserResolution.trim().toLowerCase();
        // split drops trailing empty parts, so "960x540x" still gives two parts. "x540" gives an
        // empty first part, which fails parseInt and lands in the catch.
        String[] parts = value.split("x");
        if (parts.length != 2) {
            return new int[] { 960, 540 };
        }

        try {
            int width = (int) clamp(Integer.parseInt(parts[0]), VideoScreenDefinition.MIN_BROWSER_SIZE, VideoScreenDefinition.MAX_BROWSER_WIDTH);
            int height = (int) clamp(Integer.parseInt(parts[1]), VideoScreenDefinition.MIN_BROWSER_SIZE, VideoScreenDefinition.MAX_BROWSER_HEIGHT);
            return new int[] { width, height };
        } catch (NumberFormatException ignored) {
            return new int[] { 960, 540 };
        }
    }

    /**
     * Non-finite input such as NaN maps to the lower bound, so a NaN volume becomes 0.0 instead of
     * slipping through Math.max and Math.min.
     */
    private static double clamp(double value, double min, double max) {
        if (!Double.isFinite(value)) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }
}
