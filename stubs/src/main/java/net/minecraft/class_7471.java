package net.minecraft;

/** Stand-in for Minecraft's SignedMessage. */
public interface class_7471 {
}
