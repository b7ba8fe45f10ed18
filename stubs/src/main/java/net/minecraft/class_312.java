package net.minecraft;

import net.minecraft.client.main.Main;

/** Stand-in for Minecraft's Mouse: a cursor in window pixels and the button callback. */
public class class_312 {
    public double x;
    public double y;

    public double method_68879(class_1041 window) {
        return x * window.scaledWidth / window.width;
    }

    public double method_68883(class_1041 window) {
        return y * window.scaledHeight / window.height;
    }

    public void method_1601(long window, class_11910 input, int action) {
        if (action == 1) {
            Main.print("[screen]", "click " + input.comp_4801() + " reached the game");
        }
    }
}
