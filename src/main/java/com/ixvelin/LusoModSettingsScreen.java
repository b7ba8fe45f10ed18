/*
 * Settings screen with two centered buttons: a rich presence toggle, and a close button that
 * returns to the screen it was opened from. The toggle flips the shared config, saves it at once
 * and tells the presence manager, then relabels itself from the new value, so the label shows the
 * stored state. Rendering draws the title and a key hint above the buttons.
 */
package com.ixvelin;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_437;

final class LusoModSettingsScreen extends class_437 {
    private static final int BUTTON_WIDTH = 220;
    private static final int BUTTON_HEIGHT = 20;
    /**
     * Vertical step between the two buttons, also used to lift the toggle above the center.
     */
    private static final int BUTTON_GAP = 24;

    private final class_437 parent;
    private final LusoModConfig config;
    private final LusiadasRichPresenceManager richPresenceManager;

    LusoModSettingsScreen(class_437 parent, LusoModConfig config, LusiadasRichPresenceManager richPresenceManager) {
        super(class_2561.method_43470("Configuracoes do LusoMod"));
        this.parent = parent;
        this.config = config;
        this.richPresenceManager = richPresenceManager;
    }

    @Override
    protected void method_25426() {
        // Example: an 854 x 480 screen gives left = (854 - 220) / 2 = 317 and top = 240 - 24 =
        // 216, so the toggle spans 216 to 236 and the close button starts at 240.
        int left = (this.field_22789 - BUTTON_WIDTH) / 2;
        int top = (this.field_22790 / 2) - BUTTON_GAP;

        this.method_37063(class_4185.method_46430(currentRichPresenceText(), button -> {
            // The config is updated and saved before the manager is told, and the manager reads
            // the flag again on its next tick.
            boolean enabled = !this.config.isRichPresenceEnabled();
            this.config.setRichPresenceEnabled(enabled);
            this.config.save();
            this.richPresenceManager.onRichPresenceSettingChanged(enabled);
            button.method_25355(currentRichPresenceText());
        }).method_46434(left, top, BUTTON_WIDTH, BUTTON_HEIGHT).method_46431());

        this.method_37063(class_4185.method_46430(class_2561.method_43470("Fechar"), button -> this.method_25419())
            .method_46434(left, top + BUTTON_GAP, BUTTON_WIDTH, BUTTON_HEIGHT)
            .method_46431());
    }

    @Override
    public void method_25419() {
        class_310 client = class_310.method_1551();
        client.method_1507(this.parent);
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        // Title at 56 px and hint at 40 px above center, both clear of the toggle at 24 px above.
        // Colours are ARGB: text with no alpha is not drawn.
        context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, (this.field_22790 / 2) - 56, 0xFFFFFFFF);
        context.method_27534(this.field_22793, class_2561.method_43470("Right Shift abre este menu"), this.field_22789 / 2, (this.field_22790 / 2) - 40, 0xFFA0A0A0);
    }

    /**
     * Builds the label from the config each time, so it is correct after a toggle and whenever the
     * screen is rebuilt.
     */
    private class_2561 currentRichPresenceText() {
        String state = this.config.isRichPresenceEnabled() ? "Ativado" : "Desativado";
        return class_2561.method_43470("Rich Presence: " + state);
    }
}
