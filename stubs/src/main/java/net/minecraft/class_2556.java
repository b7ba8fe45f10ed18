package net.minecraft;

/** Stand-in for Minecraft's MessageType, with its Parameters. */
public final class class_2556 {
    private class_2556() {
    }

    public interface class_7602 {
    }
}
