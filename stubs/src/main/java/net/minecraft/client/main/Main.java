/*
 * Drives the client mod without the game. The constructor runs each client entrypoint and the
 * command registration once. After that, run() turns each text line into one simulated event
 * (join, tick, key, click, frame, packet, page or command) and prints what the mod did, with a
 * tag, to standard output and to OUTPUT. Unlike the game's launcher, it opens no window and no
 * connection.
 */
package net.minecraft.client.main;

import com.cinemamod.mcef.MCEF;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.message.v1.ClientReceiveMessageEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_11908;
import net.minecraft.class_11910;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2535;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_320;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_364;
import net.minecraft.class_4184;
import net.minecraft.class_4185;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_639;
import net.minecraft.class_642;
import net.minecraft.class_7157;
import net.minecraft.class_746;
import net.minecraft.class_9779;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Stand-in for the game client, and for the server and page around it: creates MinecraftClient,
 * runs every client entrypoint of fabric.mod.json, fires the command registration, then takes one
 * action a line (from standard input under main) and prints, with a short tag, what the mod did.
 * Settings (system properties): stubs.gameDir, stubs.player, stubs.mcef.
 */
public final class Main {
    /** Every printed line, so that a test can read what happened. */
    public static final List<String> OUTPUT = Collections.synchronizedList(new ArrayList<>());
    public static final class_2960 VIDEO_CHANNEL = class_2960.method_60655("lusomod_video", "video");
    private static final long WINDOW = 1L;

    public final class_310 client = new class_310();
    private final CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
    private final class_9779 tickCounter = new class_9779() {
    };

    public Main() {
        client.session = new class_320(System.getProperty("stubs.player", "Steve"));
        for (ClientModInitializer entrypoint : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
            entrypoint.onInitializeClient();
        }
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157() {
        });
    }

    public static void print(String tag, String text) {
        String line = tag + " " + text;
        OUTPUT.add(line);
        System.out.println(line);
    }

    public static void main(String[] args) throws IOException {
        Main host = new Main();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null) {
            if (!host.run(line)) {
                return;
            }
        }
        // When input simply ends, a final quit is sent so that CLIENT_STOPPING still fires.
        host.run("quit");
    }

    /** Takes one action; false once the client has stopped. */
    public boolean run(String line) {
        String trimmed = line.trim();
        String[] words = trimmed.split("\\s+");
        String rest = trimmed.contains(" ") ? trimmed.substring(trimmed.indexOf(' ') + 1) : "";
        try {
            switch (words[0]) {
                case "", "#" -> {
                }
                case "join" -> join(words);
                case "leave" -> leave();
                // The chat event gets a null signed message and null parameters, with a fixed
                // "Server" sender and the current time, where the game passes the real message
                // data.
                case "chat" -> print(ClientReceiveMessageEvents.ALLOW_CHAT.invoker().allowReceiveChatMessage(
                    class_2561.method_43470(rest), null, new GameProfile("Server"), null, Instant.now()) ? "[chat]" : "[hidden]", rest);
                case "game" -> print(ClientReceiveMessageEvents.ALLOW_GAME.invoker().allowReceiveGameMessage(
                    class_2561.method_43470(rest), false) ? "[chat]" : "[hidden]", rest);
                case "key" -> {
                    class_11908 key = new class_11908(Integer.parseInt(words[1]), 0, 0);
                    // Press and release are sent back to back and then one tick runs, whereas the
                    // game lets real time, frames and ticks pass between them.
                    client.keyboard.method_1466(WINDOW, 1, key);
                    client.keyboard.method_1466(WINDOW, 0, key);
                    tick(1);
                }
                case "click" -> {
                    if (words.length >= 3) {
                        // Click coordinates are in scaled GUI units and are turned into window
                        // pixels. For example, x 100 with width 1708 and scaledWidth 854 becomes
                        // 200.
                        client.field_1729.x = Double.parseDouble(words[1]) * client.window.width / client.window.scaledWidth;
                        client.field_1729.y = Double.parseDouble(words[2]) * client.window.height / client.window.scaledHeight;
                    }
                    client.field_1729.method_1601(WINDOW, new class_11910(0, 0), 1);
                    client.field_1729.method_1601(WINDOW, new class_11910(0, 0), 0);
                }
                case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                case "wait" -> Thread.sleep(Long.parseLong(words[1]));
                case "pos" -> player().pos = new class_243(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
                case "look" -> {
                    player().yaw = Float.parseFloat(words[1]);
                    player().pitch = Float.parseFloat(words[2]);
                }
                case "dimension" -> client.field_1687 = new class_638(identifier(words[1]));
                case "frame" -> frame();
                case "screen" -> screen();
                case "button" -> ((class_4185) buttons().get(Integer.parseInt(words[1]))).press();
                case "packet" -> ClientPlayNetworking.receive(VIDEO_CHANNEL, HexFormat.of().parseHex(words[1]), client);
                case "page" -> MCEF.getClient().console(Integer.parseInt(words[1]), rest.substring(words[1].length()).trim());
                case "title" -> {
                    String[] parts = rest.split("\\|", 2);
                    client.field_1705.setTitle(class_2561.method_43470(parts[0].trim()), parts.length > 1 ? class_2561.method_43470(parts[1].trim()) : null);
                }
                case "hud" -> client.field_1690.field_1842 = "hide".equals(words[1]);
                case "focus" -> client.focused = "on".equals(words[1]);
                case "quit" -> {
                    ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
                    return false;
                }
                default -> {
                    if (!trimmed.startsWith("/")) {
                        throw new IllegalArgumentException("unknown line: " + trimmed);
                    }
                    command(trimmed.substring(1));
                }
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (RuntimeException ex) {
            print("[error]", ex.toString());
        }
        return true;
    }

    /** join <address> [port] [name] [video]: "video" means the server registered the video channel. */
    private void join(String[] words) {
        String address = words[1];
        class_639 parsed = class_639.method_2950(address);
        int port = words.length > 2 ? Integer.parseInt(words[2]) : parsed.method_2954();
        String name = words.length > 3 ? words[3] : client.session.method_1676();
        client.session = new class_320(name);
        client.serverInfo = new class_642(address);
        client.networkHandler = new class_634(new class_2535(InetSocketAddress.createUnresolved(parsed.method_2952(), port)));
        client.field_1724 = new class_746(name);
        client.field_1687 = new class_638(class_2960.method_60655("minecraft", "overworld"));
        // The server's channel list is set here by the line itself: only "video" as the fifth word
        // adds the video channel, where the game learns channels from the server.
        ClientPlayNetworking.SERVER_CHANNELS.clear();
        if (words.length > 4 && "video".equals(words[4])) {
            ClientPlayNetworking.SERVER_CHANNELS.add(VIDEO_CHANNEL);
        }
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(client.networkHandler, new net.fabricmc.fabric.api.networking.v1.PacketSender() {
        }, client);
    }

    private void leave() {
        // DISCONNECT fires before the fields are cleared, so listeners still see the handler, the
        // player and the world.
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(client.networkHandler, client);
        client.field_1724 = null;
        client.field_1687 = null;
        client.serverInfo = null;
        client.networkHandler = null;
        ClientPlayNetworking.SERVER_CHANNELS.clear();
    }

    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            updateCamera();
            client.field_1705.tick();
            ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
        }
    }

    /** The game updates the camera every frame, so also between ticks. */
    private void updateCamera() {
        if (client.field_1724 != null && client.field_1687 != null) {
            client.field_1773.method_19418().method_19321(client.field_1687, client.field_1724, false, false, 1.0F);
        }
    }

    private void command(String line) {
        if (client.field_1724 == null) {
            throw new IllegalStateException("commands need a world: join first");
        }
        try {
            dispatcher.execute(line, new FabricClientCommandSource() {
                @Override
                public void sendFeedback(class_2561 message) {
                    print("[feedback]", message.getString());
                }

                @Override
                public void sendError(class_2561 message) {
                    print("[error]", message.getString());
                }

                @Override
                public class_310 getClient() {
                    return client;
                }

                @Override
                public class_746 getPlayer() {
                    return client.field_1724;
                }

                @Override
                public class_243 getPosition() {
                    return client.field_1724.method_73189();
                }

                @Override
                public class_638 getWorld() {
                    return client.field_1687;
                }
            });
        } catch (CommandSyntaxException ex) {
            print("[error]", ex.getMessage() + " at position " + ex.getCursor() + ": " + line);
        }
    }

    /** What the game does in a frame, in its order: camera, FOV, hand, world, HUD, open screen. */
    private void frame() {
        if (client.field_1724 != null && client.field_1687 != null) {
            updateCamera();
            class_4184 camera = client.field_1773.method_19418();
            print("[draw]", String.format(Locale.ROOT, "camera %s yaw %.1f pitch %.1f", camera.method_19326(), camera.method_19330(), camera.method_19329()));
            print("[draw]", String.format(Locale.ROOT, "fov %.1f", client.field_1773.method_3196(camera, 1.0F, true)));
            // The flag is reset first, so what is printed reflects only this frame's hand call.
            client.field_1773.handDrawn = false;
            client.field_1773.method_3172(1.0F, false, new Matrix4f());
            print("[draw]", "hand " + (client.field_1773.handDrawn ? "drawn" : "hidden"));
            List<Quads> consumers = new ArrayList<>();
            class_4587 matrices = new class_4587();
            class_4597 provider = layer -> {
                Quads quads = new Quads(layer);
                consumers.add(quads);
                return quads;
            };
            // Of the world render events, only END_MAIN fires. Its provider records every layer
            // asked for, and each recorded layer is printed after the event returns.
            WorldRenderEvents.END_MAIN.invoker().endMain(new WorldRenderContext() {
                @Override
                public class_4587 matrices() {
                    return matrices;
                }

                @Override
                public class_4597 consumers() {
                    return provider;
                }
            });
            consumers.forEach(Quads::print);
        }
        if (client.field_1690.field_1842) {
            print("[draw]", "hud hidden (F1)");
            return;
        }
        class_332 context = new class_332(client.window.scaledWidth, client.window.scaledHeight);
        client.field_1705.mainDrawn = false;
        client.field_1705.tooltipDrawn = false;
        client.field_1705.overlayDrawn = false;
        client.field_1705.method_55805(context, tickCounter);
        client.field_1705.method_1749(context);
        client.field_1705.method_55800(context, tickCounter);
        print("[draw]", "hud main " + drawn(client.field_1705.mainDrawn) + ", held item " + drawn(client.field_1705.tooltipDrawn)
            + ", overlay message " + drawn(client.field_1705.overlayDrawn));
        HudRenderCallback.EVENT.invoker().onHudRender(context, tickCounter);
        if (client.field_1755 != null) {
            client.field_1755.method_25394(context, 0, 0, 1.0F);
        }
    }

    private static String drawn(boolean drawn) {
        return drawn ? "drawn" : "hidden";
    }

    private void screen() {
        if (client.field_1755 == null) {
            print("[screen]", "none");
            return;
        }
        print("[screen]", "'" + client.field_1755.title().getString() + "'");
        List<class_364> buttons = buttons();
        for (int i = 0; i < buttons.size(); i++) {
            class_339 button = (class_339) buttons.get(i);
            print("[screen]", "button " + i + " '" + button.message().getString() + "' at " + button.x + "," + button.y);
        }
    }

    private List<class_364> buttons() {
        if (client.field_1755 == null) {
            throw new IllegalStateException("no screen is open");
        }
        return client.field_1755.children();
    }

    private class_746 player() {
        if (client.field_1724 == null) {
            throw new IllegalStateException("no player: join first");
        }
        return client.field_1724;
    }

    private static class_2960 identifier(String id) {
        int colon = id.indexOf(':');
        return colon < 0 ? class_2960.method_60655("minecraft", id) : class_2960.method_60655(id.substring(0, colon), id.substring(colon + 1));
    }

    /** Records the vertices drawn into one layer and prints them four at a time. */
    private static final class Quads implements class_4588 {
        private final class_1921 layer;
        private final List<Vector3f> corners = new ArrayList<>();
        /**
         * There is one color and one normal per layer: each call overwrites them, so every quad
         * printed for the layer shows the last values set.
         */
        private int color;
        private Vector3f normal;

        private Quads(class_1921 layer) {
            this.layer = layer;
        }

        @Override
        public class_4588 method_22918(Matrix4f matrix, float x, float y, float z) {
            corners.add(matrix.transformPosition(new Vector3f(x, y, z)));
            return this;
        }

        @Override
        public class_4588 method_1336(int red, int green, int blue, int alpha) {
            // Packs the four channels as ARGB. For example, red 255, green 0, blue 0, alpha 255
            // prints as #FFFF0000.
            color = alpha << 24 | red << 16 | green << 8 | blue;
            return this;
        }

        @Override
        public class_4588 method_22913(float u, float v) {
            return this;
        }

        @Override
        public class_4588 method_22922(int overlay) {
            return this;
        }

        @Override
        public class_4588 method_60803(int light) {
            return this;
        }

        @Override
        public class_4588 method_22914(float x, float y, float z) {
            normal = new Vector3f(x, y, z);
            return this;
        }

        @Override
        public class_4588 method_39415(int argb) {
            color = argb;
            return this;
        }

        void print() {
            // Corners are printed in groups of four, so a trailing group of fewer than four is
            // never printed.
            for (int i = 0; i + 4 <= corners.size(); i += 4) {
                StringBuilder line = new StringBuilder("quad " + layer.name);
                if (layer.texture != null) {
                    line.append(' ').append(layer.texture);
                }
                line.append(String.format(Locale.ROOT, " #%08X", color));
                if (normal != null) {
                    line.append(" normal ").append(format(normal));
                }
                for (Vector3f corner : corners.subList(i, i + 4)) {
                    line.append(' ').append(format(corner));
                }
                Main.print("[draw]", line.toString());
            }
        }

        private static String format(Vector3f v) {
            return String.format(Locale.ROOT, "(%.2f, %.2f, %.2f)", v.x, v.y, v.z);
        }
    }
}
