package net.minecraft;

import org.joml.Matrix4f;

/** Stand-in for Minecraft's GameRenderer: the camera, the field of view option and the hand. */
public class class_757 {
    private final class_4184 camera = new class_4184();
    public boolean handDrawn;

    public class_4184 method_19418() {
        return camera;
    }

    public float method_3196(class_4184 camera, float tickProgress, boolean changingFov) {
        return class_310.method_1551().field_1690.method_41808().method_41753().floatValue();
    }

    public void method_3172(float tickProgress, boolean sleeping, Matrix4f positionMatrix) {
        handDrawn = true;
    }
}
