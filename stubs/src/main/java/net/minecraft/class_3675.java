package net.minecraft;

/** Stand-in for Minecraft's InputUtil: only its input type. */
public final class class_3675 {
    private class_3675() {
    }

    public enum class_307 {
        field_1668
    }
}
