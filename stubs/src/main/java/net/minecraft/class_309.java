package net.minecraft;

import net.minecraft.client.main.Main;

/** Stand-in for Minecraft's Keyboard: a press reaches the key bindings. */
public class class_309 {
    public void method_1466(long window, int action, class_11908 input) {
        if (action == 1) {
            Main.print("[screen]", "key " + input.comp_4795() + " reached the game");
            class_304.onKeyPressed(input.comp_4795());
        }
    }
}
