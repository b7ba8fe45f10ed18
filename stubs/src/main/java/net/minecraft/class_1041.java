package net.minecraft;

/** Stand-in for Minecraft's Window: 854x480 at GUI scale 2, so the HUD is 427x240. */
public class class_1041 {
    public final int width = 854;
    public final int height = 480;
    public final int scaledWidth = 427;
    public final int scaledHeight = 240;
}
