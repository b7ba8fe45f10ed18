package net.minecraft;

/** Stand-in for Minecraft's InGameHud: the title state and three parts that record being drawn. */
public class class_329 {
    private int field_2023;
    private class_2561 field_2016;
    private class_2561 field_2039;
    private int field_2037;
    private int field_2017;
    private int field_2036;
    public boolean mainDrawn;
    public boolean tooltipDrawn;
    public boolean overlayDrawn;

    /** Shows a title for 10 ticks in, 70 staying and 20 out. */
    public void setTitle(class_2561 title, class_2561 subtitle) {
        field_2016 = title;
        field_2039 = subtitle;
        field_2037 = 10;
        field_2017 = 70;
        field_2036 = 20;
        field_2023 = 100;
    }

    public void tick() {
        if (field_2023 > 0) {
            field_2023--;
        }
    }

    public void method_55805(class_332 context, class_9779 tickCounter) {
        mainDrawn = true;
    }

    public void method_1749(class_332 context) {
        tooltipDrawn = true;
    }

    public void method_55800(class_332 context, class_9779 tickCounter) {
        overlayDrawn = true;
    }
}
