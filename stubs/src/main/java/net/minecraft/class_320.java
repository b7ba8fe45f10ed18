package net.minecraft;

/** Stand-in for Minecraft's Session: the player name. */
public class class_320 {
    private final String username;

    public class_320(String username) {
        this.username = username;
    }

    public String method_1676() {
        return username;
    }
}
