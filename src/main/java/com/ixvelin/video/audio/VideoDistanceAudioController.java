/*
 * Stateless static volume math. It turns a listener's distance from a screen into a factor between
 * 0 and 1 and multiplies that by the clamped screen, video and game volumes.
 */
package com.ixvelin.video.audio;

/**
 * Lógica pura da atenuação por distância do áudio.
 *
 * <p>Volume cheio até 70% da distância configurada, redução linear depois,
 * silêncio total no limite máximo. O resultado é multiplicado pelos volumes
 * da tela, do vídeo e do Minecraft.</p>
 */
public final class VideoDistanceAudioController {
    private static final double FULL_VOLUME_RATIO = 0.70D;

    private VideoDistanceAudioController() {
    }

    public static double calculateFinalVolume(
        double screenVolume,
        double masterVideoVolume,
        double distance,
        double audioDistance
    ) {
        // Treats the Minecraft master volume as 1.0.
        return calculateFinalVolume(screenVolume, masterVideoVolume, 1.0D, distance, audioDistance);
    }

    public static double calculateFinalVolume(
        double screenVolume,
        double masterVideoVolume,
        double minecraftMasterVolume,
        double distance,
        double audioDistance
    ) {
        // A non-finite distance or radius, or a radius of zero or less, gives silence rather than
        // NaN.
        if (!Double.isFinite(distance) || !Double.isFinite(audioDistance) || audioDistance <= 0.0D) {
            return 0.0D;
        }
        if (distance >= audioDistance) {
            return 0.0D;
        }

        double distanceFactor;
        // Example: with an audioDistance of 20, volume is full up to 14; at a distance of 17 the
        // fade span is 6 and the factor is 1 - 3/6 = 0.5.
        double fullVolumeDistance = audioDistance * FULL_VOLUME_RATIO;
        if (distance <= fullVolumeDistance) {
            distanceFactor = 1.0D;
        } else {
            double fadeDistance = audioDistance - fullVolumeDistance;
            distanceFactor = clamp(1.0D - ((distance - fullVolumeDistance) / fadeDistance), 0.0D, 1.0D);
        }

        return clamp(screenVolume, 0.0D, 1.0D)
            * clamp(masterVideoVolume, 0.0D, 1.0D)
            * clamp(minecraftMasterVolume, 0.0D, 1.0D)
            * distanceFactor;
    }

    /**
     * NaN and infinite inputs fall to the minimum, so a broken volume value mutes instead of
     * propagating.
     */
    private static double clamp(double value, double minimum, double maximum) {
        if (!Double.isFinite(value)) {
            return minimum;
        }
        return Math.max(minimum, Math.min(maximum, value));
    }
}
