/*
 * Draws video screens as world-space quads at the end of the main world pass, using the entries
 * VideoScreenManager returns each frame. Entries beyond their render distance are skipped; those
 * with a texture and no error get a textured quad plus a color overlay, and the rest get a flat
 * placeholder quad. Corner positions come from VideoScreenGeometry and are cached per screen id,
 * rebuilt only when position, size or facing change. Both draw paths push the matrix stack,
 * translate by the negative camera position and pop before returning.
 */
package com.ixvelin.video.render;

import com.ixvelin.video.model.ScreenFacing;
import com.ixvelin.video.model.VideoScreenDefinition;
import com.ixvelin.video.runtime.VideoScreenManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class VideoWorldRenderer {
    private static final int SCREEN_BRIGHTNESS_OVERLAY = 0x08FFFFFF;

    private final VideoScreenManager manager;
    private final VideoRenderApi renderApi = new VideoRenderApiImpl();
    /**
     * Each value keeps the inputs it was built from, so a moved or resized screen is noticed and
     * rebuilt.
     */
    private final Map<UUID, CachedGeometry> geometryCache = new HashMap<>();

    public VideoWorldRenderer(VideoScreenManager manager) {
        this.manager = manager;
    }

    public void initialize() {
        // Each call registers another listener, so initialize must run once or every screen is
        // drawn more than once per frame.
        WorldRenderEvents.END_MAIN.register(context -> render(context, class_310.method_1551()));
    }

    private void render(WorldRenderContext context, class_310 client) {
        // With no client, or with field_1724 or field_1687 unset, nothing is drawn and
        // renderEntries is not called.
        if (client == null || client.field_1724 == null || client.field_1687 == null) {
            return;
        }
        class_243 cameraPos = renderApi.cameraPosition(context, client);
        for (VideoRenderEntry entry : manager.renderEntries(client)) {
            if (!ScreenFrustumHelper.shouldRender(entry.definition(), cameraPos)) {
                continue;
            }
            // An error always wins: an errored entry is drawn as a placeholder even when it has a
            // texture.
            if (entry.texture() != null && !entry.error()) {
                renderTextured(context, entry, cameraPos);
            } else {
                // Any entry without a texture, loading or not, gets 0xCC000000; errored entries
                // get 0xCC7A1F1F.
                int color = entry.error() ? 0xCC7A1F1F : 0xCC000000;
                renderPlaceholder(context, entry, cameraPos, color);
            }
        }
    }

    private void renderTextured(WorldRenderContext context, VideoRenderEntry entry, class_243 cameraPos) {
        class_4587 matrices = context.matrices();
        matrices.method_22903();
        // Corners are in world coordinates, so shifting by minus the camera position places them
        // relative to the camera for this frame.
        matrices.method_22904(-cameraPos.field_1352, -cameraPos.field_1351, -cameraPos.field_1350);
        Matrix4f matrix = matrices.method_23760().method_23761();
        VideoScreenGeometry.Geometry geometry = geometryFor(entry.definition());
        class_4588 consumer = context.consumers().method_73477(renderApi.videoLayer(entry.texture()));
        Vector3f normal = geometry.normal();
        // Corners go bottom-left, bottom-right, top-right, top-left with v = 1 at the bottom, so
        // the texture's top row lands on the screen's top edge; the overlay and placeholder quads
        // use the same corner order.
        vertex(consumer, matrix, geometry.bottomLeft(), 0.0F, 1.0F, normal);
        vertex(consumer, matrix, geometry.bottomRight(), 1.0F, 1.0F, normal);
        vertex(consumer, matrix, geometry.topRight(), 1.0F, 0.0F, normal);
        vertex(consumer, matrix, geometry.topLeft(), 0.0F, 0.0F, normal);
        // Drawn with the same matrix while the stack is still pushed, so the overlay covers
        // exactly the textured quad.
        renderBrightnessOverlay(context, matrix, geometry);
        // Pops the push made at the start; skipping it would leave the camera translation on the
        // stack for later world drawing.
        matrices.method_22909();
    }

    private void renderBrightnessOverlay(WorldRenderContext context, Matrix4f matrix, VideoScreenGeometry.Geometry geometry) {
        class_4588 consumer = context.consumers().method_73477(renderApi.placeholderLayer());
        colorVertex(consumer, matrix, geometry.bottomLeft(), SCREEN_BRIGHTNESS_OVERLAY);
        colorVertex(consumer, matrix, geometry.bottomRight(), SCREEN_BRIGHTNESS_OVERLAY);
        colorVertex(consumer, matrix, geometry.topRight(), SCREEN_BRIGHTNESS_OVERLAY);
        colorVertex(consumer, matrix, geometry.topLeft(), SCREEN_BRIGHTNESS_OVERLAY);
    }

    private void renderPlaceholder(WorldRenderContext context, VideoRenderEntry entry, class_243 cameraPos, int color) {
        class_4587 matrices = context.matrices();
        matrices.method_22903();
        matrices.method_22904(-cameraPos.field_1352, -cameraPos.field_1351, -cameraPos.field_1350);
        Matrix4f matrix = matrices.method_23760().method_23761();
        VideoScreenGeometry.Geometry geometry = geometryFor(entry.definition());
        class_4588 consumer = context.consumers().method_73477(renderApi.placeholderLayer());
        colorVertex(consumer, matrix, geometry.bottomLeft(), color);
        colorVertex(consumer, matrix, geometry.bottomRight(), color);
        colorVertex(consumer, matrix, geometry.topRight(), color);
        colorVertex(consumer, matrix, geometry.topLeft(), color);
        matrices.method_22909();
    }

    /**
     * Every textured vertex gets the same opaque white color, overlay value, light value and face
     * normal, so only position and UV vary per corner.
     */
    private static void vertex(class_4588 consumer, Matrix4f matrix, Vector3f pos, float u, float v, Vector3f normal) {
        consumer.method_22918(matrix, pos.x(), pos.y(), pos.z())
            .method_1336(255, 255, 255, 255)
            .method_22913(u, v)
            .method_22922(class_4608.field_21444)
            .method_60803(15728880)
            .method_22914(normal.x(), normal.y(), normal.z());
    }

    /**
     * Placeholder and overlay vertices carry only a position and one packed color.
     */
    private static void colorVertex(class_4588 consumer, Matrix4f matrix, Vector3f pos, int color) {
        consumer.method_22918(matrix, pos.x(), pos.y(), pos.z()).method_39415(color);
    }

    private VideoScreenGeometry.Geometry geometryFor(VideoScreenDefinition definition) {
        GeometryKey key = GeometryKey.from(definition);
        CachedGeometry cached = geometryCache.get(definition.id());
        // Rebuilds when the id is new to the cache or any of x, y, z, width, height or facing
        // changed; changes to other definition fields reuse the cached geometry.
        if (cached == null || !cached.key().equals(key)) {
            cached = new CachedGeometry(key, VideoScreenGeometry.create(definition));
            geometryCache.put(definition.id(), cached);
        }
        // Drop stale entries once the cache grows too large
        if (geometryCache.size() > 64) {
            // Clears every id, not just stale ones, so other visible screens rebuild on their next
            // frame; the current entry is put back so its geometry stays cached. Example: adding a
            // 65th id drops the cache to that one entry.
            geometryCache.clear();
            geometryCache.put(definition.id(), cached);
        }
        return cached.geometry();
    }

    private record CachedGeometry(GeometryKey key, VideoScreenGeometry.Geometry geometry) {
    }

    /**
     * Record equality compares all six fields, with doubles compared by exact value, which is what
     * the rebuild check relies on.
     */
    private record GeometryKey(double x, double y, double z, double width, double height, ScreenFacing facing) {
        static GeometryKey from(VideoScreenDefinition definition) {
            return new GeometryKey(
                definition.x(),
                definition.y(),
                definition.z(),
                definition.width(),
                definition.height(),
                definition.facing()
            );
        }
    }
}
