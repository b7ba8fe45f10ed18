/*
 * Fabric API also has configuration-phase registries, while only the play registries exist here.
 */
package net.fabricmc.fabric.api.networking.v1;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

/** Stand-in for Fabric API's PayloadTypeRegistry: codecs by channel, one registry each way. */
public interface PayloadTypeRegistry<B extends class_2540> {
    static PayloadTypeRegistry<class_9129> playS2C() {
        return Registry.S2C;
    }

    static PayloadTypeRegistry<class_9129> playC2S() {
        return Registry.C2S;
    }

    <T extends class_8710> class_8710.class_9155<? super B, T> register(class_8710.class_9154<T> id, class_9139<? super B, T> codec);

    /** The codec registered for a channel, or null. */
    class_9139<? super B, ? extends class_8710> codec(class_2960 channel);

    final class Registry implements PayloadTypeRegistry<class_9129> {
        static final Registry S2C = new Registry();
        static final Registry C2S = new Registry();
        private final Map<class_2960, class_9139<? super class_9129, ? extends class_8710>> codecs = new HashMap<>();

        @Override
        public <T extends class_8710> class_8710.class_9155<? super class_9129, T> register(class_8710.class_9154<T> id, class_9139<? super class_9129, T> codec) {
            if (codecs.putIfAbsent(id.id(), codec) != null) {
                throw new IllegalArgumentException("Payload type " + id.id() + " is already registered");
            }
            return new class_8710.class_9155<>(id, codec);
        }

        @Override
        public class_9139<? super class_9129, ? extends class_8710> codec(class_2960 channel) {
            return codecs.get(channel);
        }
    }
}
