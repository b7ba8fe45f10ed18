/*
 * Gathers the three render calls the world renderer needs, the camera position, the placeholder
 * layer and the textured video layer, behind one interface.
 */
package com.ixvelin.video.render;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;

interface VideoRenderApi {
    class_243 cameraPosition(WorldRenderContext context, class_310 client);

    class_1921 placeholderLayer();

    class_1921 videoLayer(class_2960 texture);
}
