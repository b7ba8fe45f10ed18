/*
 * Decides whether a screen is near enough to draw by comparing its squared center distance with
 * the squared render distance, which avoids a square root.
 */
package com.ixvelin.video.render;

import com.ixvelin.video.model.VideoScreenDefinition;

import net.minecraft.class_243;

public final class ScreenFrustumHelper {
    private ScreenFrustumHelper() {
    }

    public static boolean shouldRender(VideoScreenDefinition definition, class_243 cameraPos) {
        double distanceSquared = definition.centerDistanceSquared(cameraPos.field_1352, cameraPos.field_1351, cameraPos.field_1350);
        // Uses <=, so a screen exactly at renderDistance still renders.
        return distanceSquared <= definition.renderDistance() * definition.renderDistance();
    }
}
