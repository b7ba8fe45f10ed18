/*
 * Unlike the game, fill prints its raw coordinates without the matrix stack, while text positions
 * pass through it and m00 is reported as the scale.
 */
package net.minecraft;

import java.util.Locale;

import net.minecraft.client.main.Main;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/** Stand-in for Minecraft's DrawContext: prints each fill and text, in HUD pixels. */
public class class_332 {
    private final int width;
    private final int height;
    private final Matrix3x2fStack matrices = new Matrix3x2fStack(8);

    public class_332(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int method_51421() {
        return width;
    }

    public int method_51443() {
        return height;
    }

    public Matrix3x2fStack method_51448() {
        return matrices;
    }

    public void method_25294(int x1, int y1, int x2, int y2, int color) {
        Main.print("[draw]", String.format(Locale.ROOT, "fill %d,%d %d,%d #%08X", x1, y1, x2, y2, color));
    }

    public void method_27534(class_327 textRenderer, class_2561 text, int centerX, int y, int color) {
        drawText("centered text", text, centerX, y, color);
    }

    public void method_27535(class_327 textRenderer, class_2561 text, int x, int y, int color) {
        drawText("text", text, x, y, color);
    }

    private void drawText(String kind, class_2561 text, int x, int y, int color) {
        Vector2f at = matrices.transformPosition(new Vector2f(x, y));
        Main.print("[draw]", String.format(Locale.ROOT, "%s '%s' at %.0f,%.0f scale %.0f #%08X",
            kind, text.getString(), at.x, at.y, matrices.m00(), color));
    }
}
