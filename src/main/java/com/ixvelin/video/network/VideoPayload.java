/*
 * A payload record that carries one raw protocol frame on the `lusomod_video:video` channel. Its
 * codec writes the bytes as they are and reads back every remaining byte. Frames are capped at
 * `MAX_PAYLOAD_BYTES + 9` (65545) bytes on both construction and decoding.
 */
package com.ixvelin.video.network;

import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9129;
import net.minecraft.class_9139;

public record VideoPayload(byte[] data) implements class_8710 {
    public static final class_2960 CHANNEL = class_2960.method_60655("lusomod_video", "video");
    public static final class_8710.class_9154<VideoPayload> ID = new class_8710.class_9154<>(CHANNEL);
    public static final class_9139<class_9129, VideoPayload> CODEC = class_9139.method_56438(
            (payload, buffer) -> payload.write(buffer),
            VideoPayload::new
    );

    /**
     * A null argument becomes an empty array. The array is cloned, so later changes to the
     * caller's array do not reach the record.
     */
    public VideoPayload {
        if (data == null) {
            data = new byte[0];
        }
        if (data.length > VideoProtocol.MAX_PAYLOAD_BYTES + 9) {
            throw new VideoProtocolException("Video payload too large");
        }
        data = data.clone();
    }

    public VideoPayload(class_9129 buffer) {
        this(readRemainingBytes(buffer));
    }

    private static byte[] readRemainingBytes(class_9129 buffer) {
        int length = buffer.readableBytes();
        // The size is checked before allocating, so an oversized buffer fails without creating a
        // large array.
        if (length < 0 || length > VideoProtocol.MAX_PAYLOAD_BYTES + 9) {
            throw new VideoProtocolException("Video payload too large");
        }
        byte[] buffered = new byte[length];
        buffer.method_52979(buffered);
        return buffered;
    }

    private void write(class_9129 buffer) {
        buffer.method_52983(data);
    }

    @Override
    public class_8710.class_9154<? extends class_8710> method_56479() {
        return ID;
    }
}
