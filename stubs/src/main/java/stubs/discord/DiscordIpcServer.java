/*
 * Listens on a Unix domain socket and starts a daemon thread for each client. Each thread reads
 * frames made of a little-endian opcode and length followed by UTF-8 JSON, and prints every frame.
 * It answers opcode 0 with READY, opcode 1 with the cmd, nonce and args.activity echoed back, and
 * opcode 3 with the same JSON under opcode 4. Any other opcode ends that connection.
 */
package stubs.discord;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.main.Main;

/**
 * Stand-in for the Discord desktop app's local RPC: listens at <folder>/discord-ipc-0, answers the
 * handshake with READY and each command with a reply carrying its cmd and nonce, and prints every
 * frame it receives. The folder is the first argument, else $XDG_RUNTIME_DIR, else /tmp.
 */
public final class DiscordIpcServer implements Closeable {
    private final ServerSocketChannel server;
    private final Path socket;
    private final List<SocketChannel> clients = new CopyOnWriteArrayList<>();

    public DiscordIpcServer(Path folder) throws IOException {
        Files.createDirectories(folder);
        socket = folder.resolve("discord-ipc-0");
        // A socket file left by an earlier run would make the bind fail, so it is removed first.
        Files.deleteIfExists(socket);
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socket));
        Thread accept = new Thread(this::accept, "discord-ipc-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public static void main(String[] args) throws Exception {
        String folder = args.length > 0 ? args[0] : System.getenv().getOrDefault("XDG_RUNTIME_DIR", "/tmp");
        DiscordIpcServer server = new DiscordIpcServer(Path.of(folder));
        Main.print("[discord]", "listening at " + server.socket);
        Thread.currentThread().join();
    }

    private void accept() {
        while (server.isOpen()) {
            try {
                SocketChannel channel = server.accept();
                clients.add(channel);
                Thread serve = new Thread(() -> serve(channel), "discord-ipc-client");
                serve.setDaemon(true);
                serve.start();
            } catch (IOException ex) {
                return;
            }
        }
    }

    private void serve(SocketChannel channel) {
        try (channel) {
            while (true) {
                ByteBuffer header = read(channel, 8).order(ByteOrder.LITTLE_ENDIAN);
                int opcode = header.getInt();
                String json = new String(read(channel, header.getInt()).array(), StandardCharsets.UTF_8);
                Main.print("[discord]", "op " + opcode + " " + json);
                JsonObject frame = JsonParser.parseString(json).getAsJsonObject();
                if (opcode == 0) {
                    write(channel, 1, "{\"cmd\":\"DISPATCH\",\"evt\":\"READY\",\"data\":{\"v\":1,\"user\":{\"username\":\"stub\"}}}");
                } else if (opcode == 1) {
                    JsonObject reply = new JsonObject();
                    reply.add("cmd", frame.get("cmd"));
                    reply.add("nonce", frame.get("nonce"));
                    reply.add("data", frame.getAsJsonObject("args").get("activity"));
                    write(channel, 1, reply.toString());
                } else if (opcode == 3) {
                    write(channel, 4, json);
                } else {
                    return;
                }
            }
        } catch (IOException | RuntimeException ex) {
            // The client went away or sent something unreadable: this connection ends.
        }
    }

    private static ByteBuffer read(SocketChannel channel, int length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate(length);
        while (buffer.hasRemaining()) {
            if (channel.read(buffer) < 0) {
                throw new EOFException();
            }
        }
        return buffer.flip();
    }

    private static void write(SocketChannel channel, int opcode, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ByteBuffer frame = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(opcode).putInt(body.length).put(body).flip();
        while (frame.hasRemaining()) {
            channel.write(frame);
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (SocketChannel client : clients) {
            client.close();
        }
        Files.deleteIfExists(socket);
    }
}
