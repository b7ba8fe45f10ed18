/*
 * A layer holds only a name and an optional texture; method_42599 ignores affectsOutline.
 */
package net.minecraft;

/** Stand-in for Minecraft's RenderLayer: a name and an optional texture. */
public final class class_1921 {
    public final String name;
    public final class_2960 texture;

    private class_1921(String name, class_2960 texture) {
        this.name = name;
        this.texture = texture;
    }

    public static class_1921 method_49042() {
        return new class_1921("color_quads", null);
    }

    public static class_1921 method_42599(class_2960 texture, boolean affectsOutline) {
        return new class_1921("textured", texture);
    }
}
