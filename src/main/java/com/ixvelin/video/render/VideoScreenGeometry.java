package com.ixvelin.video.render;

import com.ixvelin.video.model.VideoScreenDefinition;

import net.minecraft.class_243;

import org.joml.Vector3f;

/**
 * Where a screen lies in the world. The definition's x, y, z is its centre; the normal is the
 * direction a viewer looks in when facing the front, and right is normal x up, so the picture is
 * not mirrored for that viewer.
 */
public final class VideoScreenGeometry {
    private VideoScreenGeometry() {
    }

    public static class_243 center(VideoScreenDefinition definition) {
        return new class_243(definition.x(), definition.y(), definition.z());
    }

    public static Basis basis(VideoScreenDefinition definition) {
        // Walls keep +Y up. Floors and ceilings take the top of the fullscreen camera's view, which
        // looks along the normal with yaw -90.
        Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
        Vector3f normal = switch (definition.facing()) {
            case NORTH -> new Vector3f(0.0F, 0.0F, -1.0F);
            case SOUTH -> new Vector3f(0.0F, 0.0F, 1.0F);
            case EAST -> new Vector3f(1.0F, 0.0F, 0.0F);
            case WEST -> new Vector3f(-1.0F, 0.0F, 0.0F);
            case UP -> {
                up.set(-1.0F, 0.0F, 0.0F);
                yield new Vector3f(0.0F, 1.0F, 0.0F);
            }
            case DOWN -> {
                up.set(1.0F, 0.0F, 0.0F);
                yield new Vector3f(0.0F, -1.0F, 0.0F);
            }
        };
        return new Basis(normal.cross(up, new Vector3f()), up, normal);
    }

    /**
     * Corners are the centre plus or minus half the width along right and half the height along
     * up. The vertex normal points out of the front, toward the viewer.
     */
    public static Geometry create(VideoScreenDefinition definition) {
        Basis basis = basis(definition);
        Vector3f center = new Vector3f((float) definition.x(), (float) definition.y(), (float) definition.z());
        Vector3f halfRight = basis.right().mul((float) (definition.width() / 2.0D), new Vector3f());
        Vector3f halfUp = basis.up().mul((float) (definition.height() / 2.0D), new Vector3f());
        return new Geometry(
            center.sub(halfRight, new Vector3f()).sub(halfUp),
            center.add(halfRight, new Vector3f()).sub(halfUp),
            center.add(halfRight, new Vector3f()).add(halfUp),
            center.sub(halfRight, new Vector3f()).add(halfUp),
            new Vector3f().sub(basis.normal())
        );
    }

    public record Basis(Vector3f right, Vector3f up, Vector3f normal) {
    }

    public record Geometry(Vector3f bottomLeft, Vector3f bottomRight, Vector3f topRight, Vector3f topLeft, Vector3f normal) {
    }
}
