package net.minecraft;

/** Stand-in for Minecraft's Entity: a name, a position and a rotation the host sets. */
public class class_1297 {
    private final String name;
    public class_243 pos = new class_243(0, 64, 0);
    public float yaw;
    public float pitch;

    public class_1297(String name) {
        this.name = name;
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }

    public float method_36454() {
        return yaw;
    }

    public class_243 method_73189() {
        return pos;
    }
}
