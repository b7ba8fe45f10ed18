/*
 * Implements VideoRenderApi by reading the camera position from the client's field_1773 holder,
 * ignoring the context argument, and taking both layers from static factories on class_1921; each
 * textured layer is built from the given texture with false passed alongside.
 */
package com.ixvelin.video.render;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;

final class VideoRenderApiImpl implements VideoRenderApi {
    @Override
    public class_243 cameraPosition(WorldRenderContext context, class_310 client) {
        return client.field_1773.method_19418().method_19326();
    }

    @Override
    public class_1921 placeholderLayer() {
        return class_1921.method_49042();
    }

    @Override
    public class_1921 videoLayer(class_2960 texture) {
        return class_1921.method_42599(texture, false);
    }
}
