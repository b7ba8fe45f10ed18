package net.minecraft;

/** Stand-in for Minecraft's GameOptions: HUD hidden, field of view and master volume. */
public class class_315 {
    public boolean field_1842;
    public float masterVolume = 1.0F;
    private final class_7172<Integer> fov = new class_7172<>(70);

    public float method_71978(class_3419 category) {
        return masterVolume;
    }

    public class_7172<Integer> method_41808() {
        return fov;
    }
}
