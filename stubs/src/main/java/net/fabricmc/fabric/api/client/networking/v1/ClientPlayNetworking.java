package net.fabricmc.fabric.api.client.networking.v1;

import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;
import net.minecraft.client.main.Main;

/**
 * Stand-in for Fabric API's ClientPlayNetworking. What the mod sends is encoded with its C2S codec
 * and printed as hex; the host hands received bytes to the registered receiver.
 */
public final class ClientPlayNetworking {
    private static final Map<class_2960, PlayPayloadHandler<?>> RECEIVERS = new HashMap<>();
    /** Channels the connected server registered; the host sets them on join. */
    public static final java.util.Set<class_2960> SERVER_CHANNELS = new java.util.HashSet<>();

    private ClientPlayNetworking() {
    }

    public static <T extends class_8710> boolean registerGlobalReceiver(class_8710.class_9154<T> type, PlayPayloadHandler<T> handler) {
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    public static boolean canSend(class_8710.class_9154<?> type) {
        return SERVER_CHANNELS.contains(type.id());
    }

    @SuppressWarnings("unchecked")
    public static void send(class_8710 payload) {
        class_2960 channel = payload.method_56479().id();
        class_9139<? super class_9129, class_8710> codec = (class_9139<? super class_9129, class_8710>) PayloadTypeRegistry.playC2S().codec(channel);
        if (codec == null || !canSend(payload.method_56479())) {
            throw new IllegalStateException("Cannot send on " + channel);
        }
        class_9129 buf = new class_9129(new byte[0]);
        codec.encode(buf, payload);
        Main.print("[send]", channel + " " + HexFormat.of().formatHex(buf.toByteArray()));
    }

    /** Decodes bytes the server sent on a channel and hands them to its receiver. */
    @SuppressWarnings("unchecked")
    public static void receive(class_2960 channel, byte[] bytes, class_310 client) {
        class_9139<? super class_9129, ? extends class_8710> codec = PayloadTypeRegistry.playS2C().codec(channel);
        PlayPayloadHandler<class_8710> handler = (PlayPayloadHandler<class_8710>) RECEIVERS.get(channel);
        if (codec == null || handler == null) {
            Main.print("[error]", "no receiver on " + channel);
            return;
        }
        handler.receive(codec.decode(new class_9129(bytes)), () -> client);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends class_8710> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        class_310 client();
    }
}
