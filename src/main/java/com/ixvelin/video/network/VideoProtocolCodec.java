/*
 * Builds and parses length-prefixed binary packets and the screen, media-source, UUID and string
 * records carried inside their payloads. Encoding runs a PayloadWriter into a scratch buffer so
 * the payload length is known, then prepends a header of version, message type and length.
 * Decoding validates that header and hands back the raw payload, which callers read with the
 * static read methods in the same field order the write methods used. Each screen and media method
 * takes a protocol version, and the versioned write and read pair must be called with the same
 * one. Every limit violation or I/O failure surfaces as an unchecked VideoProtocolException.
 */
package com.ixvelin.video.network;

import com.ixvelin.video.model.MediaProvider;
import com.ixvelin.video.model.MediaSource;
import com.ixvelin.video.model.MediaType;
import com.ixvelin.video.model.ScreenFacing;
import com.ixvelin.video.model.VideoScreenDefinition;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Static-only utility; the private constructor prevents instances.
 */
public final class VideoProtocolCodec {

    private VideoProtocolCodec() {
    }

    /**
     * Uses the current protocol version for the header.
     */
    public static byte[] encode(VideoProtocol.MessageType type, PayloadWriter writer) {
        return encode(VideoProtocol.PROTOCOL_VERSION, type, writer);
    }

    public static byte[] encode(int protocolVersion, VideoProtocol.MessageType type, PayloadWriter writer) {
        // Checked before the writer runs, so an unsupported version fails without building any
        // payload.
        if (!VideoProtocol.isSupportedVersion(protocolVersion)) {
            throw new VideoProtocolException("Unsupported protocol version " + protocolVersion);
        }
        try {
            ByteArrayOutputStream payloadBytes = new ByteArrayOutputStream();
            try (DataOutputStream payload = new DataOutputStream(payloadBytes)) {
                // A VideoProtocolException thrown by the writer is unchecked and passes through
                // unwrapped; only IOException reaches the catch below.
                writer.write(payload);
            }
            byte[] payload = payloadBytes.toByteArray();
            // The size limit is checked after the payload is fully built, so an oversized writer
            // still does all its work before being rejected.
            if (payload.length > VideoProtocol.MAX_PAYLOAD_BYTES) {
                throw new VideoProtocolException("Payload too large");
            }
            ByteArrayOutputStream packetBytes = new ByteArrayOutputStream();
            try (DataOutputStream packet = new DataOutputStream(packetBytes)) {
                packet.writeInt(protocolVersion);
                // The type travels as its enum ordinal in one byte, so reordering MessageType
                // constants changes the wire format.
                packet.writeByte(type.ordinal());
                packet.writeInt(payload.length);
                packet.write(payload);
            }
            return packetBytes.toByteArray();
        } catch (IOException ex) {
            throw new VideoProtocolException("Failed to encode packet", ex);
        }
    }

    public static DecodedMessage decode(byte[] packetBytes) {
        // header: version (4) + type (1) + payload length (4)
        if (packetBytes == null || packetBytes.length < 9) {
            throw new VideoProtocolException("Packet truncated");
        }
        // Rejects anything bigger than a 9-byte header plus the largest allowed payload before any
        // parsing.
        if (packetBytes.length > 4 + 1 + 4 + VideoProtocol.MAX_PAYLOAD_BYTES) {
            throw new VideoProtocolException("Packet too large");
        }
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(packetBytes))) {
            int version = input.readInt();
            if (!VideoProtocol.isSupportedVersion(version)) {
                throw new VideoProtocolException("Incompatible protocol version " + version);
            }
            VideoProtocol.MessageType type = VideoProtocol.MessageType.byId(input.readUnsignedByte());
            int payloadLength = input.readInt();
            if (payloadLength < 0 || payloadLength > VideoProtocol.MAX_PAYLOAD_BYTES) {
                throw new VideoProtocolException("Invalid payload length");
            }
            // The payload must fill the rest of the array exactly. For example, a 12-byte packet
            // declaring 3 payload bytes leaves available() at 3 and passes, while trailing or
            // missing bytes are rejected.
            if (payloadLength != input.available()) {
                throw new VideoProtocolException("Payload length mismatch");
            }
            byte[] payload = input.readNBytes(payloadLength);
            return new DecodedMessage(version, type, payload);
        } catch (EOFException ex) {
            throw new VideoProtocolException("Packet truncated", ex);
        } catch (IOException ex) {
            throw new VideoProtocolException("Failed to decode packet", ex);
        }
    }

    public static byte[] clientHello(String addonVersion, String minecraftVersion, boolean browserAvailable,
            int maxBrowsers) {
        return clientHello(addonVersion, minecraftVersion, browserAvailable, maxBrowsers, VideoProtocol.PROTOCOL_VERSION);
    }

    public static byte[] clientHello(String addonVersion, String minecraftVersion, boolean browserAvailable,
            int maxBrowsers, int protocolVersion) {
        // The protocol version is written both in the header and again as the first payload field.
        return encode(protocolVersion, VideoProtocol.MessageType.CLIENT_HELLO, out -> {
            out.writeInt(protocolVersion);
            writeString(out, addonVersion, 32);
            writeString(out, minecraftVersion, 32);
            out.writeBoolean(browserAvailable);
            // Browser count is clamped to 1..4, so 0 becomes 1 and 9 becomes 4.
            out.writeInt(Math.max(1, Math.min(4, maxBrowsers)));
            // The provider-name list is appended only for the current version or newer; older
            // hellos end after the browser count.
            if (protocolVersion >= VideoProtocol.PROTOCOL_VERSION) {
                MediaProvider[] providers = MediaProvider.values();
                out.writeInt(providers.length);
                for (MediaProvider provider : providers) {
                    writeString(out, provider.name(), 16);
                }
            }
        });
    }

    public static byte[] simple(VideoProtocol.MessageType type) {
        return simple(type, VideoProtocol.PROTOCOL_VERSION);
    }

    /**
     * Produces a header-only packet whose payload length is 0.
     */
    public static byte[] simple(VideoProtocol.MessageType type, int protocolVersion) {
        return encode(protocolVersion, type, out -> {
        });
    }

    public static byte[] errorReport(String message) {
        return errorReport(message, VideoProtocol.PROTOCOL_VERSION);
    }

    public static byte[] errorReport(String message, int protocolVersion) {
        // The message is capped at 256 chars; a null message is sent as an empty string.
        return encode(protocolVersion, VideoProtocol.MessageType.ERROR_REPORT,
                out -> writeString(out, message, 256));
    }

    public static void writeScreens(DataOutputStream out, List<VideoScreenDefinition> screens) throws IOException {
        writeScreens(out, screens, VideoProtocol.PROTOCOL_VERSION);
    }

    public static void writeScreens(DataOutputStream out, List<VideoScreenDefinition> screens,
            int protocolVersion) throws IOException {
        // A null list is sent as a count of 0.
        List<VideoScreenDefinition> safe = screens == null ? List.of() : screens;
        if (safe.size() > VideoProtocol.MAX_SCREENS) {
            throw new VideoProtocolException("Too many screens");
        }
        out.writeInt(safe.size());
        for (VideoScreenDefinition screen : safe) {
            writeScreen(out, screen, protocolVersion);
        }
    }

    public static List<VideoScreenDefinition> readScreens(DataInputStream input) throws IOException {
        return readScreens(input, VideoProtocol.PROTOCOL_VERSION);
    }

    public static List<VideoScreenDefinition> readScreens(DataInputStream input,
            int protocolVersion) throws IOException {
        int count = input.readInt();
        // The count is validated before sizing the ArrayList, so a negative value cannot reach the
        // constructor and a huge one cannot trigger a large allocation.
        if (count < 0 || count > VideoProtocol.MAX_SCREENS) {
            throw new VideoProtocolException("Invalid screen count");
        }
        List<VideoScreenDefinition> screens = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            screens.add(readScreen(input, protocolVersion));
        }
        // Returns an unmodifiable copy.
        return List.copyOf(screens);
    }

    public static void writeScreen(DataOutputStream out, VideoScreenDefinition screen) throws IOException {
        writeScreen(out, screen, VideoProtocol.PROTOCOL_VERSION);
    }

    public static void writeScreen(DataOutputStream out, VideoScreenDefinition screen,
            int protocolVersion) throws IOException {
        // Field order from here down must match readScreen exactly, since there are no tags or
        // per-field lengths.
        out.writeLong(screen.id().getMostSignificantBits());
        out.writeLong(screen.id().getLeastSignificantBits());
        writeString(out, screen.name(), VideoScreenDefinition.MAX_NAME_LENGTH);
        writeString(out, screen.serverAddress(), VideoScreenDefinition.MAX_SERVER_ADDRESS_LENGTH);
        writeString(out, screen.dimension(), VideoScreenDefinition.MAX_DIMENSION_LENGTH);
        writeFiniteDouble(out, screen.x());
        writeFiniteDouble(out, screen.y());
        writeFiniteDouble(out, screen.z());
        // Facing is sent as its enum ordinal; readScreen rejects ordinals outside the current
        // enum.
        out.writeByte(screen.facing().ordinal());
        writeFiniteDouble(out, screen.width());
        writeFiniteDouble(out, screen.height());
        // At or below the legacy version, only the media id (up to 11 chars) is sent and the
        // provider is implied. Any non-YouTube source is refused rather than sent in a form the
        // peer could not read.
        if (protocolVersion <= VideoProtocol.LEGACY_YOUTUBE_PROTOCOL_VERSION) {
            if (screen.source().provider() != MediaProvider.YOUTUBE) {
                throw new VideoProtocolException("Protocol v2 only supports YouTube screens");
            }
            writeString(out, screen.source().id(), 11);
        } else {
            writeMediaSource(out, screen.source());
        }
        out.writeBoolean(screen.enabled());
        out.writeBoolean(screen.playing());
        out.writeBoolean(screen.loop());
        writeFiniteDouble(out, screen.playbackPositionSeconds());
        out.writeLong(screen.synchronizationEpochMillis());
        writeFiniteDouble(out, screen.volume());
        writeFiniteDouble(out, screen.renderDistance());
        writeFiniteDouble(out, screen.audioDistance());
        out.writeInt(screen.browserWidth());
        out.writeInt(screen.browserHeight());
    }

    public static VideoScreenDefinition readScreen(DataInputStream input) throws IOException {
        return readScreen(input, VideoProtocol.PROTOCOL_VERSION);
    }

    public static VideoScreenDefinition readScreen(DataInputStream input,
            int protocolVersion) throws IOException {
        // Same 16-byte layout as readUuid.
        UUID id = new UUID(input.readLong(), input.readLong());
        String name = readString(input, VideoScreenDefinition.MAX_NAME_LENGTH);
        String serverAddress = readString(input, VideoScreenDefinition.MAX_SERVER_ADDRESS_LENGTH);
        String dimension = readString(input, VideoScreenDefinition.MAX_DIMENSION_LENGTH);
        double x = readFiniteDouble(input, "x");
        double y = readFiniteDouble(input, "y");
        double z = readFiniteDouble(input, "z");
        // Read as unsigned, so values 0..255 arrive and only the upper bound needs checking.
        int facingId = input.readUnsignedByte();
        ScreenFacing[] facings = ScreenFacing.values();
        if (facingId >= facings.length) {
            throw new VideoProtocolException("Invalid facing");
        }
        double width = readFiniteDouble(input, "width");
        double height = readFiniteDouble(input, "height");
        // Legacy packets carry only an id, which is rebuilt as a YouTube video source.
        MediaSource source = protocolVersion <= VideoProtocol.LEGACY_YOUTUBE_PROTOCOL_VERSION
                ? MediaSource.youtubeVideo(readString(input, 11))
                : readMediaSource(input);
        boolean enabled = input.readBoolean();
        boolean playing = input.readBoolean();
        boolean loop = input.readBoolean();
        double playbackPositionSeconds = readFiniteDouble(input, "playbackPositionSeconds");
        long synchronizationEpochMillis = input.readLong();
        double volume = readFiniteDouble(input, "volume");
        double renderDistance = readFiniteDouble(input, "renderDistance");
        double audioDistance = readFiniteDouble(input, "audioDistance");
        int browserWidth = input.readInt();
        int browserHeight = input.readInt();
        return new VideoScreenDefinition(
                id,
                name,
                serverAddress,
                dimension,
                x,
                y,
                z,
                facings[facingId],
                width,
                height,
                source,
                enabled,
                playing,
                loop,
                playbackPositionSeconds,
                synchronizationEpochMillis,
                volume,
                renderDistance,
                audioDistance,
                browserWidth,
                browserHeight);
    }

    public static void writeMediaSource(DataOutputStream out, MediaSource source) throws IOException {
        // Provider and type are sent by enum name, capped at 16 chars, so renaming constants
        // breaks compatibility with peers.
        writeString(out, source.provider().name(), 16);
        writeString(out, source.type().name(), 16);
        writeString(out, source.id(), MediaSource.MAX_ID_LENGTH);
        writeString(out, source.originalUrl(), MediaSource.MAX_ORIGINAL_URL_LENGTH);
    }

    public static MediaSource readMediaSource(DataInputStream input) throws IOException {
        // parse yields an Optional; an unknown name becomes a protocol error instead of a null.
        MediaProvider provider = MediaProvider.parse(readString(input, 16))
                .orElseThrow(() -> new VideoProtocolException("Invalid media provider"));
        MediaType type = MediaType.parse(readString(input, 16))
                .orElseThrow(() -> new VideoProtocolException("Invalid media type"));
        String id = readString(input, MediaSource.MAX_ID_LENGTH);
        String originalUrl = readString(input, MediaSource.MAX_ORIGINAL_URL_LENGTH);
        return new MediaSource(provider, type, id, originalUrl);
    }

    /**
     * Writes 16 bytes, most significant half first; readUuid reverses it.
     */
    public static void writeUuid(DataOutputStream out, UUID id) throws IOException {
        out.writeLong(id.getMostSignificantBits());
        out.writeLong(id.getLeastSignificantBits());
    }

    public static UUID readUuid(DataInputStream input) throws IOException {
        return new UUID(input.readLong(), input.readLong());
    }

    /**
     * Null is sent as an empty string, so a null written comes back as "" on read.
     */
    public static void writeString(DataOutputStream out, String value, int maxChars) throws IOException {
        if (value == null) {
            value = "";
        }
        // maxChars counts UTF-16 chars, while MAX_STRING_BYTES limits the UTF-8 encoding, so
        // multi-byte text can pass the first check and fail the second.
        if (value.length() > maxChars) {
            throw new VideoProtocolException("String too long");
        }
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > VideoProtocol.MAX_STRING_BYTES) {
            throw new VideoProtocolException("String byte length too long");
        }
        // Two-byte length prefix, then the bytes; "abc" becomes 0x0003 followed by 3 bytes, 5 in
        // total.
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    public static String readString(DataInputStream input, int maxChars) throws IOException {
        int length = input.readUnsignedShort();
        // Length is checked before reading, so a bogus prefix cannot pull up to 65535 bytes.
        if (length > VideoProtocol.MAX_STRING_BYTES) {
            throw new VideoProtocolException("String byte length too long");
        }
        byte[] bytes = input.readNBytes(length);
        // readNBytes returns fewer bytes at end of stream instead of throwing, so a short read is
        // detected here.
        if (bytes.length != length) {
            throw new VideoProtocolException("String truncated");
        }
        String value = new String(bytes, StandardCharsets.UTF_8);
        // The char limit is rechecked after decoding, matching the check in writeString.
        if (value.length() > maxChars) {
            throw new VideoProtocolException("String too long");
        }
        return value;
    }

    private static void writeFiniteDouble(DataOutputStream out, double value) throws IOException {
        // NaN and infinities are refused on both sides, so a peer can only ever receive finite
        // coordinates and sizes.
        if (!Double.isFinite(value)) {
            throw new VideoProtocolException("Non-finite number");
        }
        out.writeDouble(value);
    }

    /**
     * The field name is included in the error so a bad value in a screen record can be located.
     */
    private static double readFiniteDouble(DataInputStream input, String field) throws IOException {
        double value = input.readDouble();
        if (!Double.isFinite(value)) {
            throw new VideoProtocolException(field + " is not finite");
        }
        return value;
    }

    /**
     * Lets encode callers pass a lambda that writes payload fields and may throw IOException.
     */
    @FunctionalInterface
    public interface PayloadWriter {
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * The payload is the bytes after the 9-byte header, exactly payloadLength long.
     */
    public record DecodedMessage(int protocolVersion, VideoProtocol.MessageType type, byte[] payload) {
        /**
         * Each call opens a fresh stream positioned at the start of the payload, so repeated calls
         * do not share a read position.
         */
        public DataInputStream payloadInput() {
            return new DataInputStream(new ByteArrayInputStream(payload));
        }
    }
}
