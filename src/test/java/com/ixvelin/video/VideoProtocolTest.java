/*
 * Checks the client side of the video protocol in two ways. First, encoded frames go to the game
 * harness as "packet" commands, and sent() decodes what the client answers. Second,
 * VideoProtocolCodec is called directly on raw bytes. The helpers message, update and timeSync
 * turn a message type and a payload writer into one harness command. screenBytes and readScreen
 * round-trip a single screen at a chosen protocol version, with no message header. Inside the
 * first test each step relies on the ones before it: the browser only gets play, pause or load
 * calls after its bridge_ready message.
 */
package com.ixvelin.video;

import com.ixvelin.TestGame;
import com.ixvelin.video.model.MediaSource;
import com.ixvelin.video.model.ScreenFacing;
import com.ixvelin.video.model.VideoScreenDefinition;
import com.ixvelin.video.network.VideoProtocol;
import com.ixvelin.video.network.VideoProtocol.MessageType;
import com.ixvelin.video.network.VideoProtocolCodec;
import com.ixvelin.video.network.VideoProtocolException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

import static com.ixvelin.TestGame.line;
import static com.ixvelin.TestGame.packet;
import static com.ixvelin.TestGame.run;
import static com.ixvelin.TestGame.sent;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The server protocol through the registered receiver, then the codec's rules. */
class VideoProtocolTest {
    /**
     * Shared fixtures. The YouTube screen at z 5 is the one a player at 0 64 0 looking at yaw 0
     * gets a browser for. The Twitch screen is used to show what v2 refuses.
     */
    private static final VideoScreenDefinition YOUTUBE = TestGame.screen("sala", ScreenFacing.SOUTH, 0, 65.5, 5, MediaSource.youtubeVideo("dQw4w9WgXcQ"));
    private static final VideoScreenDefinition TWITCH = TestGame.screen("palco", ScreenFacing.NORTH, 0, 65.5, -40, MediaSource.twitchLive("somechannel", "https://twitch.tv/somechannel"));

    /**
     * Encodes a whole frame, header plus the payload the lambda writes, and wraps it with packet()
     * so a run call receives it as if it came from the server.
     */
    private static String message(MessageType type, VideoProtocolCodec.PayloadWriter writer) {
        return packet(VideoProtocolCodec.encode(type, writer));
    }

    /**
     * Writes only the screen body, with no version, type or length header, so tests can compare or
     * patch raw bytes at a fixed version.
     */
    private static byte[] screenBytes(VideoScreenDefinition screen, int version) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        VideoProtocolCodec.writeScreen(new DataOutputStream(bytes), screen, version);
        return bytes.toByteArray();
    }

    /**
     * Reads bytes from screenBytes back into a screen; pass the same version that wrote them.
     */
    private static VideoScreenDefinition readScreen(byte[] bytes, int version) throws IOException {
        return VideoProtocolCodec.readScreen(new DataInputStream(new java.io.ByteArrayInputStream(bytes)), version);
    }

    @Test
    void serverManagedScreensFollowTheServer() throws IOException {
        // The trailing "video" in the join command is what the second test drops to show the
        // client then sends nothing back.
        TestGame.rejoin("join localhost 25565 Steve video");
        // simple() gives a SERVER_HELLO with an empty payload, and the client answers with exactly
        // these three messages, in this order.
        List<String> output = run(packet(VideoProtocolCodec.simple(MessageType.SERVER_HELLO)));
        List<VideoProtocolCodec.DecodedMessage> replies = sent(output);
        assertEquals(List.of(MessageType.CLIENT_HELLO, MessageType.CLIENT_READY, MessageType.REQUEST_FULL_SYNC),
            replies.stream().map(VideoProtocolCodec.DecodedMessage::type).toList());
        // The CLIENT_HELLO payload has no field tags, so it must be read in write order: version
        // 3, two strings of at most 32 bytes, a boolean, the ints 2 and 3, and three provider
        // names of at most 16 bytes each.
        DataInputStream hello = replies.getFirst().payloadInput();
        assertEquals(3, hello.readInt());
        assertEquals("1.0.0", VideoProtocolCodec.readString(hello, 32));
        assertEquals("1.21.10", VideoProtocolCodec.readString(hello, 32));
        assertTrue(hello.readBoolean());
        assertEquals(2, hello.readInt());
        assertEquals(3, hello.readInt());
        assertEquals(List.of("YOUTUBE", "TWITCH", "TIKTOK"), List.of(VideoProtocolCodec.readString(hello, 16),
            VideoProtocolCodec.readString(hello, 16), VideoProtocolCodec.readString(hello, 16)));

        // A FULL_SYNC carrying both fixtures brings the status count to 2.
        run(message(MessageType.FULL_SYNC, out -> VideoProtocolCodec.writeScreens(out, List.of(YOUTUBE, TWITCH))));
        assertEquals(List.of("[feedback] LusoMod Video: ativo | modo SERVER_MANAGED | browser pronto | telas 2"), run("/lvideo status"));
        // An update with the same id moves the existing screen rather than adding one; the list
        // prints its height 65.5 as 66.
        run(update(YOUTUBE.withPosition(3, 65.5, 5)));
        line(run("/lvideo list"), "[feedback] sala -> youtube:dQw4w9WgXcQ @ minecraft:overworld 3 66 5");

        // The screen in view gets a browser. A time sync pauses it, but not once the server has
        // put it in live mode.
        int browser = TestGame.createdBrowser(run("pos 0 64 0", "look 0 0", "tick"));
        line(run("page " + browser + " LUSIADAS_VIDEO:{\"type\":\"bridge_ready\"}"), "[mcef] browser " + browser + " js: try{window.lusiadasVideo.play()");
        String pause = "[mcef] browser " + browser + " js: try{window.lusiadasVideo.pause()";
        line(run(timeSync(false), "tick"), pause);
        // LIVE_MODE carries the screen's UUID and then the flag; here it follows a playing time
        // sync.
        run(timeSync(true), "tick", message(MessageType.LIVE_MODE, out -> {
            VideoProtocolCodec.writeUuid(out, YOUTUBE.id());
            out.writeBoolean(true);
        }));
        // Going live reloads the source, this time with live:true in the load call.
        assertTrue(line(run("tick"), "[mcef] browser " + browser + " js: try{window.lusiadasVideo.load(").contains("live:true"));
        assertTrue(run(timeSync(false), "tick").stream().noneMatch(l -> l.startsWith(pause)));

        // The world draws the server's current data at once: the moved screen at its new place, or
        // nothing where it was once it is out of range or disabled.
        String oldPlace = "(5.00, -1.12, 5.00) (1.00, -1.12, 5.00)";
        assertTrue(run(update(YOUTUBE.withPosition(0, 65.5, 505)), "frame").stream().noneMatch(l -> l.contains(oldPlace)));
        // Coordinates are relative to the eye at y 65.62. The centre x -3, plus or minus 2, gives
        // -1 and -5. The height 65.5 - 65.62 = -0.12, plus or minus 1, gives -1.12 and 0.88.
        assertTrue(line(run(update(YOUTUBE.withPosition(-3, 65.5, 5)), "frame"), "[draw] quad textured mcef:browser_" + browser)
            .endsWith("(-1.00, -1.12, 5.00) (-5.00, -1.12, 5.00) (-5.00, 0.88, 5.00) (-1.00, 0.88, 5.00)"));
        assertTrue(run(update(YOUTUBE.withPosition(3, 65.5, 5).withEnabled(false)), "frame").stream().noneMatch(l -> l.contains(oldPlace)));

        // Removing by UUID closes that screen's browser on the next tick and drops the count to 1.
        run(message(MessageType.SCREEN_REMOVE, out -> VideoProtocolCodec.writeUuid(out, YOUTUBE.id())));
        line(run("tick"), "[mcef] browser " + browser + " closed");
        assertEquals(List.of("[feedback] LusoMod Video: ativo | modo SERVER_MANAGED | browser pronto | telas 1"), run("/lvideo status"));
    }

    /**
     * Uses the writeScreen overload that takes no version, unlike screenBytes.
     */
    private static String update(VideoScreenDefinition screen) {
        return message(MessageType.SCREEN_UPDATE, out -> VideoProtocolCodec.writeScreen(out, screen));
    }

    /**
     * Payload order is screen UUID, a double, the current wall-clock time in milliseconds, then
     * the playing flag; it always targets the YouTube fixture.
     */
    private static String timeSync(boolean playing) {
        return message(MessageType.TIME_SYNC, out -> {
            VideoProtocolCodec.writeUuid(out, YOUTUBE.id());
            out.writeDouble(1.0D);
            out.writeLong(System.currentTimeMillis());
            out.writeBoolean(playing);
        });
    }

    @Test
    void anIncompatibleServerGetsTheOverlayAndAnErrorReport() throws IOException {
        TestGame.rejoin("join localhost 25565 Steve video");
        // A raw frame in hex: version 00000009, type byte 00 (SERVER_HELLO, per the byte check in
        // the last test) and payload length 00000000.
        List<String> output = run("packet 00000009" + "00" + "00000000");
        line(output, "[overlay] O servidor utiliza uma versão incompatível do sistema de vídeo.");
        VideoProtocolCodec.DecodedMessage report = sent(output).getFirst();
        assertEquals(MessageType.ERROR_REPORT, report.type());
        // The report payload is a single string, read here with a 256-byte limit.
        assertEquals("Incompatible protocol version 9", VideoProtocolCodec.readString(report.payloadInput(), 256));
        // Without the channel registered nothing is sent back.
        TestGame.rejoin("join localhost 25565 Steve");
        assertTrue(sent(run(packet(VideoProtocolCodec.simple(MessageType.SERVER_HELLO))))
            .isEmpty());
    }

    @Test
    void screensRoundTripOnV3ForEveryProviderAndOnV2ForYoutubeOnly() throws IOException {
        // Each provider kind, with an empty or a full original URL, must read back equal after a
        // v3 write.
        for (MediaSource source : List.of(MediaSource.youtubeVideo("dQw4w9WgXcQ", "https://youtu.be/dQw4w9WgXcQ"),
                MediaSource.twitchLive("somechannel", ""), MediaSource.twitchVideo("123456", ""), MediaSource.twitchClip("Funny-Clip_1", ""),
                MediaSource.tiktokPost("7212345678901234567", "https://www.tiktok.com/player/v1/7212345678901234567"))) {
            VideoScreenDefinition screen = TestGame.screen("s", ScreenFacing.UP, 1, 2, 3, source);
            assertEquals(screen, readScreen(screenBytes(screen, 3), 3));
        }
        VideoScreenDefinition youtube = YOUTUBE.withSource(MediaSource.youtubeVideo("dQw4w9WgXcQ"), 12.0D);
        assertEquals(youtube, readScreen(screenBytes(youtube, 2), 2));
        // At v2 a Twitch screen is refused when written, with this exact message.
        assertEquals("Protocol v2 only supports YouTube screens", assertThrows(VideoProtocolException.class, () -> screenBytes(TWITCH, 2)).getMessage());
    }

    @Test
    void malformedInputIsRefusedWithItsReason() throws IOException {
        byte[] hello = VideoProtocolCodec.simple(MessageType.SERVER_HELLO);
        // Header layout: a four-byte big-endian version 3, one type byte (0), and a four-byte
        // payload length of 0, nine bytes in all.
        assertArrayEquals(new byte[] { 0, 0, 0, 3, 0, 0, 0, 0, 0 }, hello);
        // Five bytes is shorter than the nine-byte header.
        assertRefused("Packet truncated", () -> VideoProtocolCodec.decode(new byte[] { 0, 0, 0, 3, 0 }));
        assertRefused("Unsupported protocol version 4", () -> VideoProtocolCodec.simple(MessageType.PLAY, 4));
        assertRefused("Unknown message type 99", () -> VideoProtocolCodec.decode(new byte[] { 0, 0, 0, 3, 99, 0, 0, 0, 0 }));
        // The header declares 2 payload bytes, but only 1 follows.
        assertRefused("Payload length mismatch", () -> VideoProtocolCodec.decode(new byte[] { 0, 0, 0, 3, 1, 0, 0, 0, 2, 0 }));
        // The size check runs before the header is read, so an over-long array fails on its size
        // alone.
        assertRefused("Packet too large", () -> VideoProtocolCodec.decode(new byte[VideoProtocol.MAX_PAYLOAD_BYTES + 10]));
        // Each é encodes to two bytes, so 300 of them make 600 bytes, over the 512-byte limit.
        assertRefused("String byte length too long", () -> VideoProtocolCodec.encode(MessageType.ERROR_REPORT,
            out -> VideoProtocolCodec.writeString(out, "\u00e9".repeat(300), 512)));
        // An unknown provider name, or a facing past the enum, fails the whole screen.
        byte[] screen = screenBytes(YOUTUBE, 3);
        // Byte offset of the facing in a v3 encoding of YOUTUBE. It depends on writeScreen's field
        // order and on the fixture's strings, so changing either moves it.
        int facing = 16 + 2 + 4 + 2 + 9 + 2 + 19 + 24;
        screen[facing] = 6;
        assertRefused("Invalid facing", () -> readScreen(screen, 3));
        // Restores a valid facing so the next read fails only on the provider name.
        screen[facing] = 0;
        screen[facing + 1 + 16 + 2] = 'X';
        assertRefused("Invalid media provider", () -> readScreen(screen, 3));
    }

    /**
     * Checks the exact message as well as the type, which shows which check refused the input.
     */
    private static void assertRefused(String reason, org.junit.jupiter.api.function.Executable action) {
        assertEquals(reason, assertThrows(VideoProtocolException.class, action).getMessage());
    }
}
