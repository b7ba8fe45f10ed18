/*
 * Bounds are fixed at construction; only the label can change.
 */
package net.minecraft;

/** Stand-in for Minecraft's ClickableWidget: a label and bounds. */
public abstract class class_339 implements class_364 {
    private class_2561 message;
    public final int x;
    public final int y;
    public final int width;
    public final int height;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public class_2561 message() {
        return message;
    }
}
