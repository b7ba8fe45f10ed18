package net.minecraft;

/** Stand-in for Minecraft's RegistryKey. */
public final class class_5321<T> {
    /**
     * Holds only the value; Minecraft's key also names its registry.
     */
    private final class_2960 value;

    public class_5321(class_2960 value) {
        this.value = value;
    }

    public class_2960 method_29177() {
        return value;
    }
}
