package net.minecraft;

/** Stand-in for Minecraft's World: only its dimension key. */
public class class_1937 implements class_1922 {
    private final class_5321<class_1937> key;

    public class_1937(class_2960 dimension) {
        this.key = new class_5321<>(dimension);
    }

    public class_5321<class_1937> method_27983() {
        return key;
    }
}
