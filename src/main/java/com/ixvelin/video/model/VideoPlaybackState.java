/*
 * Snapshot of a player's reported time, duration, state and error, stamped with when it was
 * reported, from which a later position can be extrapolated.
 */
package com.ixvelin.video.model;

public record VideoPlaybackState(
        double currentTimeSeconds,
        double durationSeconds,
        String playerState,
        String errorCode,
        boolean autoplayBlocked,
        long updatedAtMillis
) {
    public static VideoPlaybackState initial() {
        // The zero timestamp makes estimatePosition return 0 instead of extrapolating.
        return new VideoPlaybackState(0.0D, 0.0D, "unstarted", "", false, 0L);
    }

    public double estimatePosition(long nowMillis, boolean playing) {
        if (!playing || this.updatedAtMillis <= 0L) {
            return this.currentTimeSeconds;
        }

        // Example: at 10 s, reported at 1000 ms, now 3500 ms adds 2.5 s, so 12.5 s, capped to 11
        // if the duration is 11 s; a clock behind the stamp adds nothing.
        double elapsedSeconds = Math.max(0.0D, (nowMillis - this.updatedAtMillis) / 1000.0D);
        if (this.durationSeconds > 0.0D) {
            return Math.min(this.durationSeconds, this.currentTimeSeconds + elapsedSeconds);
        }
        return this.currentTimeSeconds + elapsedSeconds;
    }
}
