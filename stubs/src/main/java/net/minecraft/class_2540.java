/*
 * A write appends by copying into a longer array, a read moves readerIndex forward, and
 * toByteArray copies only the unread bytes.
 */
package net.minecraft;

import java.util.Arrays;

/** Stand-in for Minecraft's PacketByteBuf: bytes written at the end, read from the front. */
public class class_2540 {
    private byte[] bytes;
    private int readerIndex;

    public class_2540(byte[] bytes) {
        this.bytes = bytes.clone();
    }

    public int readableBytes() {
        return bytes.length - readerIndex;
    }

    public class_2540 method_52979(byte[] destination) {
        if (destination.length > readableBytes()) {
            throw new IndexOutOfBoundsException("Not enough bytes to read");
        }
        System.arraycopy(bytes, readerIndex, destination, 0, destination.length);
        readerIndex += destination.length;
        return this;
    }

    public class_2540 method_52983(byte[] source) {
        byte[] joined = Arrays.copyOf(bytes, bytes.length + source.length);
        System.arraycopy(source, 0, joined, bytes.length, source.length);
        bytes = joined;
        return this;
    }

    public byte[] toByteArray() {
        return Arrays.copyOfRange(bytes, readerIndex, bytes.length);
    }
}
