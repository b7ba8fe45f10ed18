package net.minecraft;

import net.minecraft.client.main.Main;

/** Stand-in for Minecraft's PlayerEntity: messages to the player are printed. */
public class class_1657 extends class_1297 {
    public class_1657(String name) {
        super(name);
    }

    public void method_7353(class_2561 message, boolean overlay) {
        Main.print(overlay ? "[overlay]" : "[chat]", message.getString());
    }
}
