/*
 * init stores the size and the text renderer, clears children and then calls method_25426 for
 * subclasses to add widgets; rendering draws only class_339 children, each as a grey box with a
 * centred label.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Minecraft's Screen: a title, a size and the widgets that init adds. */
public abstract class class_437 {
    protected int field_22789;
    protected int field_22790;
    protected class_327 field_22793;
    protected final class_2561 field_22785;
    private final List<class_364> children = new ArrayList<>();

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public void init(class_310 client, int width, int height) {
        this.field_22789 = width;
        this.field_22790 = height;
        this.field_22793 = client.field_1772;
        children.clear();
        method_25426();
    }

    protected void method_25426() {
    }

    public void method_25419() {
        class_310.method_1551().method_1507(null);
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_364 child : children) {
            if (child instanceof class_339 widget) {
                context.method_25294(widget.x, widget.y, widget.x + widget.width, widget.y + widget.height, 0xFF404040);
                context.method_27534(field_22793, widget.message(), widget.x + widget.width / 2, widget.y + 6, 0xFFFFFFFF);
            }
        }
    }

    public <T extends class_364> T method_37063(T child) {
        children.add(child);
        return child;
    }

    public List<class_364> children() {
        return children;
    }

    public class_2561 title() {
        return field_22785;
    }
}
