package net.minecraft;

import net.minecraft.client.main.Main;

/** Stand-in for Minecraft's MinecraftClient: the parts of the game the mod reads. The host sets them. */
public class class_310 {
    /**
     * Each new client replaces this instance, so method_1551 returns the most recently built one.
     * The host fills the public fields, and method_1507 inits a screen at the scaled window size
     * before printing the change.
     */
    private static class_310 instance;

    public class_746 field_1724;
    public class_638 field_1687;
    public final class_757 field_1773 = new class_757();
    public final class_315 field_1690 = new class_315();
    public final class_329 field_1705 = new class_329();
    public final class_327 field_1772 = new class_327();
    public final class_312 field_1729 = new class_312();
    public class_437 field_1755;
    public final class_309 keyboard = new class_309();
    public final class_1041 window = new class_1041();
    public class_642 serverInfo;
    public class_634 networkHandler;
    public class_320 session;
    public boolean focused = true;

    public class_310() {
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_642 method_1558() {
        return serverInfo;
    }

    public class_634 method_1562() {
        return networkHandler;
    }

    public class_320 method_1548() {
        return session;
    }

    public class_1041 method_22683() {
        return window;
    }

    public boolean method_1569() {
        return focused;
    }

    /** Runs the task at once: the host has a single thread. */
    public void execute(Runnable task) {
        task.run();
    }

    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen == null) {
            Main.print("[screen]", "closed");
            return;
        }
        screen.init(this, window.scaledWidth, window.scaledHeight);
        Main.print("[screen]", "open '" + screen.title().getString() + "'");
    }
}
