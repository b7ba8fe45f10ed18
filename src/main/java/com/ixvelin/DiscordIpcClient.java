/*
 * Keeps one connection to the Discord desktop app's local RPC and sets or clears the rich presence
 * activity through it. setActivity connects on demand: connect tries endpoints 0 to 9 through open
 * and then sends the handshake. The handshake and each SET_ACTIVITY command go through exchange,
 * which writes a frame with write and reads replies with read until one that is not a ping. The
 * channel field is the shared state: a failed exchange nulls it, so the next setActivity starts a
 * fresh connection.
 */
package com.ixvelin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Talks to the Discord desktop app over its local RPC: the first of discord-ipc-0 to 9, a Unix
 * domain socket in the runtime or temporary folder, or a named pipe on Windows. A frame is the
 * opcode and the length (little-endian int32) and that many bytes of UTF-8 JSON. Any failure
 * leaves it not connected.
 */
final class DiscordIpcClient {
    /**
     * connect sends OP_HANDSHAKE as the first frame on a new channel, and OP_PONG carries a ping's
     * own payload back.
     */
    private static final int OP_HANDSHAKE = 0;
    private static final int OP_FRAME = 1;
    private static final int OP_CLOSE = 2;
    private static final int OP_PING = 3;
    private static final int OP_PONG = 4;

    private final String applicationId;
    /**
     * Null when not connected; only connect sets it, and close or a failed exchange clears it.
     */
    private ByteChannel channel;

    DiscordIpcClient(String applicationId) {
        this.applicationId = applicationId;
    }

    boolean isConnected() {
        // A channel closed elsewhere but not yet nulled also counts as disconnected.
        return channel != null && channel.isOpen();
    }

    void setActivity(JsonObject activity) throws IOException {
        if (!isConnected()) {
            connect();
        }
        sendActivity(activity);
    }

    /**
     * Never connects: with no connection there is no activity to clear.
     */
    void clearActivity() throws IOException {
        if (isConnected()) {
            sendActivity(null);
        }
    }

    void close() throws IOException {
        // The field is cleared before the close frame is written, so even if that write throws,
        // the client reads as not connected and the finally block still closes the channel.
        ByteChannel open = channel;
        channel = null;
        if (open == null || !open.isOpen()) {
            return;
        }
        try {
            write(open, OP_CLOSE, new JsonObject());
        } finally {
            open.close();
        }
    }

    private void connect() throws IOException {
        // Thrown only if no endpoint opens; each failed attempt replaces it, so when all ten fail
        // the caller gets the error from discord-ipc-9.
        IOException failure = new IOException("Discord nao encontrado");
        for (int index = 0; index < 10 && channel == null; index++) {
            try {
                channel = open(index);
            } catch (IOException ex) {
                failure = ex;
            }
        }
        if (channel == null) {
            throw failure;
        }
        JsonObject handshake = new JsonObject();
        handshake.addProperty("v", 1);
        handshake.addProperty("client_id", this.applicationId);
        // A refused handshake makes exchange close and null the channel again.
        exchange(OP_HANDSHAKE, handshake);
    }

    private void sendActivity(JsonObject activity) throws IOException {
        JsonObject args = new JsonObject();
        args.addProperty("pid", ProcessHandle.current().pid());
        // With a null activity the args hold only pid, which is how clearActivity clears the
        // presence.
        if (activity != null) {
            args.add("activity", activity);
        }
        JsonObject command = new JsonObject();
        command.addProperty("cmd", "SET_ACTIVITY");
        command.add("args", args);
        command.addProperty("nonce", UUID.randomUUID().toString());
        exchange(OP_FRAME, command);
    }

    /**
     * Sends one frame and reads the reply, answering pings on the way. An error event, a close
     * from Discord or a broken channel closes the connection and throws.
     */
    private void exchange(int opcode, JsonObject payload) throws IOException {
        try {
            write(this.channel, opcode, payload);
            while (true) {
                // Reads the 8-byte header: the opcode, then the body length, both little-endian
                // int32.
                ByteBuffer header = read(8).order(ByteOrder.LITTLE_ENDIAN);
                int replyOpcode = header.getInt();
                // A negative length makes ByteBuffer.allocate throw IllegalArgumentException,
                // which the RuntimeException catch below also turns into a closed connection.
                String body = new String(read(header.getInt()).array(), StandardCharsets.UTF_8);
                JsonObject reply = JsonParser.parseString(body).getAsJsonObject();
                if (replyOpcode == OP_PING) {
                    // The ping's payload is echoed as the pong, then the loop waits again for the
                    // real reply.
                    write(this.channel, OP_PONG, reply);
                    continue;
                }
                // && binds tighter than ||, so this is a close opcode, or any reply whose evt is
                // ERROR.
                if (replyOpcode == OP_CLOSE || reply.has("evt") && "ERROR".equals(reply.get("evt").getAsString())) {
                    throw new IOException("Discord recusou: " + body);
                }
                return;
            }
        } catch (IOException | RuntimeException ex) {
            try {
                this.channel.close();
            } catch (IOException ignored) {
            }
            this.channel = null;
            throw ex;
        }
    }

    private ByteBuffer read(int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        while (buffer.hasRemaining()) {
            // A read returning -1 means the peer closed the channel before the frame was complete.
            if (this.channel.read(buffer) < 0) {
                throw new EOFException("Discord fechou a ligacao");
            }
        }
        return buffer.flip();
    }

    private static void write(ByteChannel target, int opcode, JsonObject payload) throws IOException {
        byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
        // For example, the close payload {} is 2 bytes, so the frame is 10 bytes: opcode 2, length
        // 2, then the body.
        ByteBuffer frame = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(opcode).putInt(body.length).put(body).flip();
        // A channel may take fewer bytes than remain, so the loop runs until the whole frame is
        // out.
        while (frame.hasRemaining()) {
            target.write(frame);
        }
    }

    private static ByteChannel open(int index) throws IOException {
        String name = "discord-ipc-" + index;
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")) {
            return new RandomAccessFile("\\\\?\\pipe\\" + name, "rw").getChannel();
        }
        SocketChannel socket = SocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            socket.connect(UnixDomainSocketAddress.of(folder().resolve(name)));
            return socket;
        } catch (IOException ex) {
            // Closing on failure leaves no open socket behind for an index that did not connect.
            socket.close();
            throw ex;
        }
    }

    private static Path folder() {
        // The first variable that is set and not blank wins; if none is, /tmp is used.
        for (String variable : List.of("XDG_RUNTIME_DIR", "TMPDIR", "TMP", "TEMP")) {
            String value = System.getenv(variable);
            if (value != null && !value.isBlank()) {
                return Path.of(value);
            }
        }
        return Path.of("/tmp");
    }
}
