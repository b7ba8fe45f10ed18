/*
 * Client-side store of video screens that a server controls through a custom play channel.
 * `initialize` registers the payload type in both directions. Each incoming payload is passed to
 * `receive` on the client thread, where it is decoded and dispatched. Dispatch either replaces the
 * whole screen map, upserts or removes a screen, or rewrites one screen's playback, volume,
 * enabled or live state. The join, tick and disconnect hooks reset per-connection state and track
 * how long the server has gone without sending SERVER_HELLO. Decode failures are reported both to
 * the local error consumer and back to the server.
 */
package com.ixvelin.video.network;

import com.ixvelin.video.model.VideoScreenDefinition;
import com.ixvelin.video.provider.VideoProviderMode;
import com.ixvelin.video.provider.VideoScreenDataProvider;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.class_2561;
import net.minecraft.class_310;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class PaperPluginVideoScreenDataProvider implements VideoScreenDataProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger("LusoMod/VideoNetwork");
    private static final long SERVER_HELLO_TIMEOUT_MS = 4000L;

    /**
     * Keyed by screen id. Insertion order is kept, so `getScreens` and `findByName` see screens in
     * the order the server sent them.
     */
    private final Map<UUID, VideoScreenDefinition> screens = new LinkedHashMap<>();
    /**
     * A read-only live view over the map values, so callers see later updates without getting a
     * new collection.
     */
    private final Collection<VideoScreenDefinition> screensView = Collections.unmodifiableCollection(screens.values());
    /**
     * Screens the server has switched into live mode; time sync updates are ignored for these.
     */
    private final Set<UUID> liveScreens = new HashSet<>();
    private final String addonVersion;
    private final String minecraftVersion;
    private final int maximumActiveBrowsers;
    private final Consumer<String> errorReporter;
    private boolean initialized;
    private boolean serverManaged;
    private boolean incompatibleProtocol;
    private boolean browserAvailable;
    private int serverProtocolVersion = VideoProtocol.PROTOCOL_VERSION;
    /**
     * Zero means no hello is pending. It is set on join and cleared by SERVER_HELLO, by the
     * timeout in `tick`, or on disconnect.
     */
    private long joinedAtMillis;

    public PaperPluginVideoScreenDataProvider(
            String addonVersion,
            String minecraftVersion,
            int maximumActiveBrowsers,
            Consumer<String> errorReporter
    ) {
        this.addonVersion = addonVersion;
        this.minecraftVersion = minecraftVersion;
        this.maximumActiveBrowsers = maximumActiveBrowsers;
        this.errorReporter = errorReporter;
    }

    /**
     * Idempotent: the flag keeps the payload types and the global receiver from being registered a
     * second time.
     */
    public void initialize() {
        if (initialized) {
            return;
        }
        PayloadTypeRegistry.playS2C().register(VideoPayload.ID, VideoPayload.CODEC);
        PayloadTypeRegistry.playC2S().register(VideoPayload.ID, VideoPayload.CODEC);
        // Handling is moved onto the client thread with `execute`, so the screen map and live set
        // are only changed there and need no locking.
        ClientPlayNetworking.registerGlobalReceiver(VideoPayload.ID, (payload, context) ->
                context.client().execute(() -> receive(context.client(), payload.data())));
        initialized = true;
    }

    /**
     * Starts the hello timeout clock and clears everything learned from any earlier server,
     * assuming the current protocol version until a hello says otherwise.
     */
    public void onJoin() {
        joinedAtMillis = System.currentTimeMillis();
        serverManaged = false;
        incompatibleProtocol = false;
        serverProtocolVersion = VideoProtocol.PROTOCOL_VERSION;
        screens.clear();
        liveScreens.clear();
    }

    /**
     * Only stores the browser flag, which the next CLIENT_HELLO reports, and ends the hello wait.
     * For example, joined at 10000 ms and ticked at 14001 ms gives 4001 > 4000, so the wait is
     * cleared and `serverManaged` stays false.
     */
    public void tick(class_310 client, boolean browserAvailable) {
        this.browserAvailable = browserAvailable;
        if (!serverManaged && joinedAtMillis > 0L
                && System.currentTimeMillis() - joinedAtMillis > SERVER_HELLO_TIMEOUT_MS) {
            joinedAtMillis = 0L;
        }
    }

    /**
     * Same reset as `onJoin`, except the timestamp is zeroed so no hello wait is running.
     */
    public void onDisconnect() {
        joinedAtMillis = 0L;
        serverManaged = false;
        incompatibleProtocol = false;
        serverProtocolVersion = VideoProtocol.PROTOCOL_VERSION;
        screens.clear();
        liveScreens.clear();
    }

    public boolean isServerManaged() {
        return serverManaged;
    }

    public boolean isIncompatibleProtocol() {
        return incompatibleProtocol;
    }

    /**
     * Returns true when the server has put this screen into live mode.
     */
    public boolean isLive(UUID screenId) {
        return screenId != null && liveScreens.contains(screenId);
    }

    @Override
    public VideoProviderMode mode() {
        // Always reports SERVER_MANAGED, whatever the `serverManaged` flag says.
        return VideoProviderMode.SERVER_MANAGED;
    }

    @Override
    public Collection<VideoScreenDefinition> getScreens() {
        return screensView;
    }

    @Override
    public Optional<VideoScreenDefinition> findById(UUID id) {
        return Optional.ofNullable(screens.get(id));
    }

    /**
     * Matching ignores case using the root locale, so the result does not depend on the user's
     * language settings. Among equal names, the first in insertion order wins.
     */
    @Override
    public Optional<VideoScreenDefinition> findByName(String name) {
        if (name == null) {
            return Optional.empty();
        }
        String normalized = name.toLowerCase(Locale.ROOT);
        return screens.values().stream()
                .filter(screen -> screen.name().toLowerCase(Locale.ROOT).equals(normalized))
                .findFirst();
    }

    /**
     * The map is cleared even when the argument is null. At most 32 entries are read in iteration
     * order. A repeated id overwrites the earlier entry but still uses up one of the 32.
     */
    @Override
    public void replaceAll(Collection<VideoScreenDefinition> newScreens) {
        screens.clear();
        if (newScreens == null) {
            return;
        }
        newScreens.stream().limit(VideoProtocol.MAX_SCREENS).forEach(screen -> screens.put(screen.id(), screen));
    }

    @Override
    public void upsert(VideoScreenDefinition screen) {
        screens.put(screen.id(), screen);
    }

    @Override
    public void remove(UUID id) {
        screens.remove(id);
    }

    /**
     * Only protocol errors whose message contains "Incompatible protocol" set the flag and show
     * the overlay. Every protocol error is still reported. Any other exception becomes a generic
     * report plus a warning log.
     */
    private void receive(class_310 client, byte[] data) {
        try {
            VideoProtocolCodec.DecodedMessage message = VideoProtocolCodec.decode(data);
            handleMessage(client, message);
        } catch (VideoProtocolException exception) {
            if (exception.getMessage() != null && exception.getMessage().contains("Incompatible protocol")) {
                incompatibleProtocol = true;
                showOverlay(client, "O servidor utiliza uma versão incompatível do sistema de vídeo.");
            }
            reportError(exception.getMessage());
        } catch (Exception exception) {
            reportError("Erro interno ao processar pacote de video");
            LOGGER.warn("Pacote de video ignorado: {}", exception.getMessage());
        }
    }

    private void handleMessage(class_310 client, VideoProtocolCodec.DecodedMessage message) throws IOException {
        // The try-with-resources closes the payload stream after each message, whatever branch
        // ran.
        try (DataInputStream input = message.payloadInput()) {
            switch (message.type()) {
                case SERVER_HELLO -> {
                    // Handshake: mark the server as managing screens, adopt its version, stop the
                    // hello wait, then send hello, ready and a full-sync request in that order,
                    // each tagged with the server's version.
                    serverManaged = true;
                    serverProtocolVersion = message.protocolVersion();
                    joinedAtMillis = 0L;
                    send(VideoProtocolCodec.clientHello(addonVersion, minecraftVersion, browserAvailable, maximumActiveBrowsers, serverProtocolVersion));
                    send(VideoProtocolCodec.simple(VideoProtocol.MessageType.CLIENT_READY, serverProtocolVersion));
                    send(VideoProtocolCodec.simple(VideoProtocol.MessageType.REQUEST_FULL_SYNC, serverProtocolVersion));
                }
                case FULL_SYNC -> {
                    // Server refreshed: drop any stale live stream tracking before rebuilding.
                    liveScreens.clear();
                    replaceAll(VideoProtocolCodec.readScreens(input, message.protocolVersion()));
                }
                case SCREEN_CREATE, SCREEN_UPDATE -> upsert(VideoProtocolCodec.readScreen(input, message.protocolVersion()));
                case SCREEN_REMOVE -> {
                    UUID id = VideoProtocolCodec.readUuid(input);
                    remove(id);
                    liveScreens.remove(id);
                }
                case PLAY -> applyPlayback(input, true);
                case PAUSE -> applyPlayback(input, false);
                case SEEK -> applySeek(input);
                case SET_VOLUME -> applyVolume(input);
                case ENABLE -> applyEnabled(input, true);
                case DISABLE -> applyEnabled(input, false);
                case TIME_SYNC -> applyTimeSync(input);
                case LIVE_MODE -> applyLiveMode(input);
                // Client-to-server types such as CLIENT_HELLO are accepted and ignored.
                default -> {
                }
            }
        }
    }

    /**
     * Fields are read in wire order: id, position, epoch. An id that is not in the map is still
     * read in full and then dropped by `update`.
     */
    private void applyPlayback(DataInputStream input, boolean playing) throws IOException {
        UUID id = VideoProtocolCodec.readUuid(input);
        double position = input.readDouble();
        long epoch = input.readLong();
        update(id, screen -> screen.withPlayback(playing, position, epoch));
    }

    private void applySeek(DataInputStream input) throws IOException {
        UUID id = VideoProtocolCodec.readUuid(input);
        double position = input.readDouble();
        long epoch = input.readLong();
        // A seek changes only position and epoch and keeps the screen's current playing state.
        update(id, screen -> screen.withPlayback(screen.playing(), position, epoch));
    }

    private void applyVolume(DataInputStream input) throws IOException {
        UUID id = VideoProtocolCodec.readUuid(input);
        double volume = input.readDouble();
        update(id, screen -> screen.withVolume(volume));
    }

    private void applyEnabled(DataInputStream input, boolean enabled) throws IOException {
        UUID id = VideoProtocolCodec.readUuid(input);
        update(id, screen -> screen.withEnabled(enabled));
    }

    private void applyTimeSync(DataInputStream input) throws IOException {
        UUID id = VideoProtocolCodec.readUuid(input);
        double position = input.readDouble();
        long epoch = input.readLong();
        boolean playing = input.readBoolean();
        // Live screens ignore time sync; the payload is still consumed above.
        if (liveScreens.contains(id)) {
            return;
        }
        update(id, screen -> screen.withPlayback(playing, position, epoch));
    }

    /**
     * Live state is tracked even for ids that are not in the screen map. It is cleared by
     * SCREEN_REMOVE, FULL_SYNC and the reset hooks.
     */
    private void applyLiveMode(DataInputStream input) throws IOException {
        UUID id = VideoProtocolCodec.readUuid(input);
        boolean live = input.readBoolean();
        if (live) {
            liveScreens.add(id);
        } else {
            liveScreens.remove(id);
        }
    }

    /**
     * Only replaces screens that already exist. Updates for unknown ids, such as those arriving
     * before a FULL_SYNC, are lost.
     */
    private void update(UUID id, ScreenUpdater updater) {
        VideoScreenDefinition existing = screens.get(id);
        if (existing != null) {
            screens.put(id, updater.update(existing));
        }
    }

    /**
     * When the channel cannot be sent on, the packet is silently dropped. Send failures are logged
     * only at debug level.
     */
    private void send(byte[] data) {
        if (!ClientPlayNetworking.canSend(VideoPayload.ID)) {
            return;
        }
        try {
            ClientPlayNetworking.send(new VideoPayload(data));
        } catch (Exception exception) {
            LOGGER.debug("Nao foi possivel enviar pacote de video: {}", exception.getMessage());
        }
    }

    /**
     * A null or blank message is replaced by a default. The text goes to the local reporter first
     * and then to the server with the last known protocol version.
     */
    private void reportError(String message) {
        if (message == null || message.isBlank()) {
            message = "Erro desconhecido";
        }
        errorReporter.accept(message);
        send(VideoProtocolCodec.errorReport(message, serverProtocolVersion));
    }

    /**
     * The message is shown only when this client field is non-null; otherwise it is dropped.
     */
    private static void showOverlay(class_310 client, String message) {
        if (client.field_1724 != null) {
            client.field_1724.method_7353(class_2561.method_43470(message), true);
        }
    }

    @FunctionalInterface
    private interface ScreenUpdater {
        VideoScreenDefinition update(VideoScreenDefinition screen);
    }
}
