package net.minecraft;

/** Stand-in for Minecraft's Element. */
public interface class_364 {
}
