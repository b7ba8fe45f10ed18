/*
 * The six directions a screen can face; parse reads any of them from text, while fromYaw maps an
 * angle to one of the four horizontal ones.
 */
package com.ixvelin.video.model;

import java.util.Locale;
import java.util.Optional;

public enum ScreenFacing {
    NORTH,
    SOUTH,
    EAST,
    WEST,
    UP,
    DOWN;

    public static Optional<ScreenFacing> parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return Optional.empty();
        }

        try {
            // Case and surrounding spaces are ignored, so ' up ' gives UP; an unknown name such as
            // 'left' yields empty instead of throwing.
            return Optional.of(ScreenFacing.valueOf(raw.trim().toUpperCase(Locale.ROOT)));
        } catch (IllegalArgumentException ignored) {
            return Optional.empty();
        }
    }

    public static ScreenFacing fromYaw(float yaw) {
        // Rounds to the nearest quarter turn, and floorMod keeps negative turns in 0..3: yaw 0
        // gives SOUTH, 90 WEST, 180 NORTH, and -90 gives -1, then 3, so EAST; 45 rounds up to 1,
        // WEST.
        int quadrant = Math.floorMod(Math.round(yaw / 90.0F), 4);
        return switch (quadrant) {
            case 0 -> SOUTH;
            case 1 -> WEST;
            case 2 -> NORTH;
            default -> EAST;
        };
    }
}
