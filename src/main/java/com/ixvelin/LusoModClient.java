/*
 * Wires the mod into the Fabric client. Building the instance loads the config, creates the
 * presence manager and registers the open-settings key binding. onInitializeClient then hooks
 * chat, game messages, ticks, disconnect and shutdown. Each received chat or game message goes to
 * the presence manager for world detection before shouldShow filters it, so a hidden message can
 * still update the presence.
 */
package com.ixvelin;

import java.util.List;
import java.util.Locale;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_304;
import net.minecraft.class_3675;

public class LusoModClient implements ClientModInitializer {
    private final LusoModConfig config = LusoModConfig.load();
    private final LusiadasRichPresenceManager richPresenceManager = new LusiadasRichPresenceManager(this.config);
    /**
     * Registered in a field initializer, so it happens when Fabric creates this instance, before
     * onInitializeClient.
     */
    private final class_304 openConfigKey = KeyBindingHelper.registerKeyBinding(new class_304(
        "key.lusomod.open_config",
        class_3675.class_307.field_1668,
        344, // GLFW right shift
        class_304.class_11900.field_62556
    ));

    @Override
    public void onInitializeClient() {
        // Returning false from these callbacks keeps the message from being shown.
        ClientReceiveMessageEvents.ALLOW_CHAT.register((message, signedMessage, sender, params, receptionTimestamp) -> {
            this.richPresenceManager.onIncomingMessage(message.getString());
            return shouldShow(message.getString());
        });
        ClientReceiveMessageEvents.ALLOW_GAME.register((message, overlay) -> {
            this.richPresenceManager.onIncomingMessage(message.getString());
            return shouldShow(message.getString());
        });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Loops while method_1436 returns true and never stacks a second settings screen over
            // one already open; the current screen becomes the parent to return to.
            while (this.openConfigKey.method_1436()) {
                if (!(client.field_1755 instanceof LusoModSettingsScreen)) {
                    client.method_1507(new LusoModSettingsScreen(client.field_1755, this.config, this.richPresenceManager));
                }
            }

            this.richPresenceManager.tick(client);
        });
        // Ending the connection ends the presence session, so a later join restarts the timer.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> this.richPresenceManager.clear());
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> this.richPresenceManager.shutdown());
    }

    private static final List<String> BLOCKED_WORDS = List.of(
        "version",
        "is out!",
        "download",
        "an update",
        "new release"
    );

    /**
     * Case-insensitive substring test. Example: "New version available" contains "version" and is
     * hidden. Player chat is tested the same way as system messages.
     */
    private static boolean shouldShow(String rawText) {
        String text = rawText.toLowerCase(Locale.ROOT);

        for (String blockedWord : BLOCKED_WORDS) {
            if (text.contains(blockedWord.toLowerCase(Locale.ROOT))) {
                return false;
            }
        }

        return true;
    }
}
