/*
 * Shared constants for the video protocol: versions, size limits and the message types, whose
 * position in the enum is their wire id.
 */
package com.ixvelin.video.network;

import java.util.Locale;

public final class VideoProtocol {
    public static final int PROTOCOL_VERSION = 3;
    public static final int LEGACY_YOUTUBE_PROTOCOL_VERSION = 2;
    public static final int MAX_PAYLOAD_BYTES = 64 * 1024;
    public static final int MAX_STRING_BYTES = 512;
    public static final int MAX_SCREENS = 32;

    private VideoProtocol() {
    }

    /**
     * Accepts versions 2 through 3 inclusive. For example, 1 and 4 are rejected.
     */
    public static boolean isSupportedVersion(int version) {
        return version >= LEGACY_YOUTUBE_PROTOCOL_VERSION && version <= PROTOCOL_VERSION;
    }

    public enum MessageType {
        SERVER_HELLO,
        FULL_SYNC,
        SCREEN_CREATE,
        SCREEN_UPDATE,
        SCREEN_REMOVE,
        PLAY,
        PAUSE,
        SEEK,
        SET_VOLUME,
        ENABLE,
        DISABLE,
        TIME_SYNC,
        CLIENT_HELLO,
        CLIENT_READY,
        REQUEST_FULL_SYNC,
        ERROR_REPORT,
        LIVE_MODE;

        /**
         * The id is the constant's ordinal, so reordering or inserting constants changes the wire
         * format. For example, 0 is SERVER_HELLO, 16 is LIVE_MODE and 17 throws.
         */
        public static MessageType byId(int id) {
            MessageType[] values = values();
            if (id < 0 || id >= values.length) {
                throw new VideoProtocolException("Unknown message type " + id);
            }
            return values[id];
        }

        /**
         * The constant name in lower case using the root locale, for example FULL_SYNC becomes
         * "full_sync".
         */
        public String wireName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
