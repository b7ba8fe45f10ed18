package net.minecraft;

/** Stand-in for Minecraft's ClientPlayNetworkHandler. */
public class class_634 {
    /**
     * Wraps only the given connection, with none of the game's network state.
     */
    private final class_2535 connection;

    public class_634(class_2535 connection) {
        this.connection = connection;
    }

    public class_2535 method_48296() {
        return connection;
    }
}
