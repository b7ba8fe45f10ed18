/*
 * Fabric API also has MODIFY_GAME and the CHAT, GAME and canceled events, while only the two allow
 * events exist here.
 */
package net.fabricmc.fabric.api.client.message.v1;

import com.mojang.authlib.GameProfile;

import java.time.Instant;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_2556;
import net.minecraft.class_2561;
import net.minecraft.class_7471;

/** Stand-in for Fabric API's ClientReceiveMessageEvents: a message shows only if every listener allows it. */
public final class ClientReceiveMessageEvents {
    public static final Event<AllowChat> ALLOW_CHAT = EventFactory.createArrayBacked(AllowChat.class, listeners -> (message, signed, sender, params, time) -> {
        for (AllowChat listener : listeners) {
            if (!listener.allowReceiveChatMessage(message, signed, sender, params, time)) {
                return false;
            }
        }
        return true;
    });
    public static final Event<AllowGame> ALLOW_GAME = EventFactory.createArrayBacked(AllowGame.class, listeners -> (message, overlay) -> {
        for (AllowGame listener : listeners) {
            if (!listener.allowReceiveGameMessage(message, overlay)) {
                return false;
            }
        }
        return true;
    });

    private ClientReceiveMessageEvents() {
    }

    @FunctionalInterface
    public interface AllowChat {
        boolean allowReceiveChatMessage(class_2561 message, class_7471 signedMessage, GameProfile sender, class_2556.class_7602 params, Instant receptionTimestamp);
    }

    @FunctionalInterface
    public interface AllowGame {
        boolean allowReceiveGameMessage(class_2561 message, boolean overlay);
    }
}
