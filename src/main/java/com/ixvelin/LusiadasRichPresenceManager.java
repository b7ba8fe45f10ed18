/*
 * Drives a Discord Rich Presence activity for one Minecraft server host from the client tick. tick
 * runs at most once a second and builds a PresenceSnapshot of nick, world name, port and session
 * start. It publishes the snapshot through DiscordIpcClient only when it differs from the last one
 * sent, when a 15 s refresh is due, or when the connection is down and 10 s have passed since the
 * last attempt. onIncomingMessage reads "entrou no/na/nos/nas" chat lines about the local player
 * and stores the named world, which then overrides the port and dimension fallbacks in
 * resolveWorldName. clear resets the session state and removes the activity.
 */
package com.ixvelin;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import net.minecraft.class_1937;
import net.minecraft.class_2535;
import net.minecraft.class_310;
import net.minecraft.class_5321;
import net.minecraft.class_639;
import net.minecraft.class_642;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class LusiadasRichPresenceManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("LusoMod");
    private static final String DISCORD_APPLICATION_ID = "YOUR_DISCORD_APPLICATION_ID";
    private static final String TARGET_HOST = "play.server.example";
    private static final String LARGE_IMAGE_KEY = "logo";
    private static final String LARGE_IMAGE_TEXT = "LusoMod";
    /**
     * Keyed by the remote socket port of the live connection, or by the address port as a
     * fallback, so each listed port gives one fixed world label; an unlisted port falls through to
     * the dimension name.
     */
    private static final Map<Integer, String> WORLD_NAME_BY_PUBLIC_PORT = Map.ofEntries(
        Map.entry(25601, "Lobby"),
        Map.entry(25567, "Void"),
        Map.entry(25568, "Claims"),
        Map.entry(25569, "Farms 1"),
        Map.entry(25570, "Farms 2"),
        Map.entry(25571, "Outros"),
        Map.entry(25572, "Eventos"),
        Map.entry(25573, "Ilhas Afortunadas")
    );
    /**
     * Keys are normalized chat text, and each spaced name also has a spaceless spelling. No key
     * followed by a space is the start of another key, so the match in resolveWorldNameFromMessage
     * does not depend on this map's iteration order.
     */
    private static final Map<String, String> WORLD_NAME_BY_MESSAGE = Map.ofEntries(
        Map.entry("lobby", "Lobby"),
        Map.entry("void", "Void"),
        Map.entry("claims", "Claims"),
        Map.entry("farms 1", "Farms 1"),
        Map.entry("farms1", "Farms 1"),
        Map.entry("farms 2", "Farms 2"),
        Map.entry("farms2", "Farms 2"),
        Map.entry("outros", "Outros"),
        Map.entry("eventos", "Eventos"),
        Map.entry("ilhas afortunadas", "Ilhas Afortunadas"),
        Map.entry("ilhasafortunadas", "Ilhas Afortunadas")
    );
    /**
     * UPDATE gates how often tick does any work, RECONNECT spaces attempts while disconnected, and
     * REFRESH forces an unchanged snapshot to be sent again; all are milliseconds compared with
     * System.currentTimeMillis.
     */
    private static final long UPDATE_INTERVAL_MS = 1_000;
    private static final long RECONNECT_INTERVAL_MS = 10_000;
    private static final long REFRESH_INTERVAL_MS = 15_000;

    private final LusoModConfig config;
    private final DiscordIpcClient discord = new DiscordIpcClient(DISCORD_APPLICATION_ID);

    /**
     * Epoch-millisecond bookkeeping; a value of zero lets the first check pass at once.
     */
    private long nextUpdateAt;
    /**
     * -1 means no session. buildSnapshot sets it on the first snapshot after clear, so the Discord
     * timer starts from the first tick on the host.
     */
    private long sessionStartedAt = -1L;
    private long lastConnectAttemptAt;
    private long lastPublishAt;
    /**
     * Set only from chat by onIncomingMessage and reset by clear; while it is set it wins over the
     * port map.
     */
    private String currentWorldName;
    /**
     * Last snapshot Discord accepted; null forces the next enabled tick to publish.
     */
    private PresenceSnapshot publishedSnapshot;

    LusiadasRichPresenceManager(LusoModConfig config) {
        this.config = config;
    }

    /**
     * Expected once per client tick, and the early return keeps the real work to about once per
     * second. The order is the enabled check, then building the snapshot, then skipping an
     * unchanged one, then the reconnect throttle, so a snapshot that is already live never costs a
     * connection attempt.
     */
    void tick(class_310 client) {
        long now = System.currentTimeMillis();
        if (now < nextUpdateAt) {
            return;
        }

        nextUpdateAt = now + UPDATE_INTERVAL_MS;

        if (!this.config.isRichPresenceEnabled()) {
            // Clears and disconnects only when something is left, so a disabled manager does not
            // call clearActivity every second.
            if (this.publishedSnapshot != null || this.discord.isConnected() || this.sessionStartedAt >= 0 || this.currentWorldName != null) {
                clear();
                closeQuietly();
            }
            return;
        }

        PresenceSnapshot snapshot = buildSnapshot(client);
        // Not on the target host, or no player: the session ends here, so rejoining starts a new
        // timer.
        if (snapshot == null) {
            clear();
            return;
        }

        boolean refreshDue = now - this.lastPublishAt >= REFRESH_INTERVAL_MS;
        // Example: a snapshot published at t=0 and unchanged returns here on the ticks at 1 to 14
        // s; at 15 s refreshDue is true and the same snapshot is sent again.
        if (this.publishedSnapshot != null && this.publishedSnapshot.equals(snapshot) && this.discord.isConnected() && !refreshDue) {
            return;
        }

        // Example: a failed publish at t=0 closes the connection and records t=0 below, so the
        // ticks at 1 to 9 s return here and the next try happens at 10 s.
        if (!this.discord.isConnected() && now - this.lastConnectAttemptAt < RECONNECT_INTERVAL_MS) {
            return;
        }

        // Stamped on every publish attempt, connected or not.
        this.lastConnectAttemptAt = now;

        try {
            this.discord.setActivity(createActivity(snapshot));
            // Stored only after setActivity returns, so a throw leaves nothing recorded as
            // published.
            this.publishedSnapshot = snapshot;
            this.lastPublishAt = now;
            LOGGER.info(
                "Discord RPC publicado: nick='{}', porta={}, mundo='{}'",
                snapshot.nick(),
                snapshot.port(),
                snapshot.worldName()
            );
        } catch (Exception ex) {
            // Dropping the record and closing makes the next tick treat the state as new and pass
            // through the reconnect throttle.
            this.publishedSnapshot = null;
            LOGGER.warn("Falha ao atualizar o Discord Rich Presence: {}", ex.getMessage());
            closeQuietly();
        }
    }

    /**
     * Resets local state before contacting Discord, so the session ends even if clearActivity
     * throws; a throw also closes the connection. lastPublishAt goes to zero so the next publish
     * counts as due.
     */
    void clear() {
        this.sessionStartedAt = -1L;
        this.publishedSnapshot = null;
        this.currentWorldName = null;
        try {
            this.discord.clearActivity();
        } catch (Exception ex) {
            closeQuietly();
        }
        this.lastPublishAt = 0L;
    }

    /**
     * Same as clear: closeQuietly runs only if clearActivity throws, unlike the disabled branch in
     * tick.
     */
    void shutdown() {
        clear();
    }

    /**
     * Turning on zeroes every timer, so the very next tick passes the once-per-second gate, the
     * unchanged check and the reconnect wait, and publishes at once. Turning off only clears; the
     * next tick's disabled branch closes the connection if it is still open.
     */
    void onRichPresenceSettingChanged(boolean enabled) {
        if (!enabled) {
            clear();
            return;
        }

        this.publishedSnapshot = null;
        this.lastPublishAt = 0L;
        this.lastConnectAttemptAt = 0L;
        this.nextUpdateAt = 0L;
    }

    /**
     * Example: with local player Steve, "Steve  entrou no Lobby" normalizes to "steve entrou no
     * lobby". The connector " entrou no " is found, and the token "lobby" maps to "Lobby", which
     * becomes currentWorldName. Matching ignores case because both sides are normalized.
     */
    void onIncomingMessage(String rawMessage) {
        if (!this.config.isRichPresenceEnabled()) {
            return;
        }

        String normalizedMessage = normalize(rawMessage);
        if (normalizedMessage.isEmpty()) {
            return;
        }

        class_310 client = class_310.method_1551();
        String playerName = "";
        // The in-world player's name is preferred, then the name from method_1548; with neither
        // there is nothing to match.
        if (client.field_1724 != null) {
            playerName = normalize(client.field_1724.method_5477().getString());
        } else if (client.method_1548() != null) {
            playerName = normalize(client.method_1548().method_1676());
        }

        if (playerName.isEmpty()) {
            return;
        }

        String[] connectors = { " entrou no ", " entrou na ", " entrou nos ", " entrou nas " };

        // The first connector found decides the result. The return after it stops the other
        // connectors from being tried, even when the token maps to nothing.
        for (String connector : connectors) {
            int idx = normalizedMessage.indexOf(playerName + connector);
            if (idx < 0) {
                continue;
            }

            // Everything after the connector is the token, so trailing words are allowed: "ilhas
            // afortunadas agora" still resolves through the startsWith check.
            String worldToken = normalizedMessage.substring(idx + playerName.length() + connector.length()).trim();
            String worldName = resolveWorldNameFromMessage(worldToken);
            // Logged only on a change, so repeated announcements of the same world stay silent.
            if (worldName != null && !worldName.equals(this.currentWorldName)) {
                this.currentWorldName = worldName;
                LOGGER.info("Mundo detetado pelo chat: jogador='{}', mundo='{}', mensagem='{}'", playerName, worldName, rawMessage);
            }
            return;
        }
    }

    /**
     * Returns null unless a server entry and a player exist and the entry's host, lowercased,
     * equals TARGET_HOST. The port in the address is only a fallback.
     */
    private PresenceSnapshot buildSnapshot(class_310 client) {
        class_642 serverInfo = client.method_1558();
        if (serverInfo == null || client.field_1724 == null) {
            return null;
        }

        class_639 serverAddress = class_639.method_2950(serverInfo.field_3761);
        String host = serverAddress.method_2952().toLowerCase(Locale.ROOT);
        if (!TARGET_HOST.equals(host)) {
            return null;
        }

        // The first snapshot of a session fixes the start time and later ticks reuse it, so equal
        // snapshots stay equal.
        if (this.sessionStartedAt < 0L) {
            this.sessionStartedAt = System.currentTimeMillis();
        }

        String nick = client.field_1724.method_5477().getString();
        int publicPort = resolveConnectionPort(client, serverAddress.method_2954());
        String worldName = resolveWorldName(publicPort, client.field_1687);
        return new PresenceSnapshot(nick, worldName, publicPort, this.sessionStartedAt);
    }

    /**
     * Example: nick "Steve" and world "Lobby" give details "Steve" and state "Mundo do Lobby",
     * with the session start in epoch milliseconds.
     */
    private static JsonObject createActivity(PresenceSnapshot snapshot) {
        JsonObject activity = new JsonObject();
        activity.addProperty("details", snapshot.nick());
        activity.addProperty("state", "Mundo do " + snapshot.worldName());
        activity.addProperty("instance", false);

        JsonObject timestamps = new JsonObject();
        timestamps.addProperty("start", snapshot.sessionStartedAt());
        activity.add("timestamps", timestamps);

        JsonObject assets = new JsonObject();
        assets.addProperty("large_image", LARGE_IMAGE_KEY);
        assets.addProperty("large_text", LARGE_IMAGE_TEXT);
        activity.add("assets", assets);

        return activity;
    }

    /**
     * Prefers the remote port of the open connection. With no connection, or a non-IP address, the
     * port parsed from the server entry is used.
     */
    private static int resolveConnectionPort(class_310 client, int fallbackPort) {
        if (client.method_1562() == null) {
            return fallbackPort;
        }

        class_2535 connection = client.method_1562().method_48296();
        SocketAddress socketAddress = connection.method_10755();
        if (socketAddress instanceof InetSocketAddress inetSocketAddress) {
            return inetSocketAddress.getPort();
        }

        return fallbackPort;
    }

    /**
     * Priority is the chat-detected world, then the port map, then the dimension id path, then
     * "Desconhecido" when there is no world. It never returns null, which the PresenceSnapshot
     * constructor relies on.
     */
    private String resolveWorldName(int publicPort, class_1937 world) {
        if (this.currentWorldName != null && !this.currentWorldName.isBlank()) {
            return this.currentWorldName;
        }

        String worldName = WORLD_NAME_BY_PUBLIC_PORT.get(publicPort);
        if (worldName != null && !worldName.isBlank()) {
            return worldName;
        }

        if (world == null) {
            return "Desconhecido";
        }

        class_5321<class_1937> registryKey = world.method_27983();
        String path = registryKey.method_29177().method_12832();
        return switch (path) {
            case "overworld" -> "Overworld";
            case "the_nether" -> "Nether";
            case "the_end" -> "End";
            // Example: the path "deep_dark-zone" becomes "Deep Dark Zone".
            default -> beautify(path);
        };
    }

    /**
     * Turns underscores and hyphens into spaces and upper-cases the first letter of each word,
     * leaving the other letters as they are. Input that is empty after trimming, such as "__",
     * yields "Desconhecido".
     */
    private static String beautify(String value) {
        String normalized = value.replace('_', ' ').replace('-', ' ').trim();
        if (normalized.isEmpty()) {
            return "Desconhecido";
        }

        StringBuilder builder = new StringBuilder(normalized.length());
        boolean capitalizeNext = true;
        for (char ch : normalized.toCharArray()) {
            if (Character.isWhitespace(ch)) {
                capitalizeNext = true;
                builder.append(ch);
                continue;
            }

            if (capitalizeNext) {
                builder.append(Character.toUpperCase(ch));
                capitalizeNext = false;
                continue;
            }

            builder.append(ch);
        }

        return builder.toString();
    }

    /**
     * Accepts a token that equals a key or starts with the key plus a space. Example: "farms2 now"
     * gives "Farms 2", while "farms 23" gives null.
     */
    private static String resolveWorldNameFromMessage(String rawWorldToken) {
        String normalized = normalize(rawWorldToken);
        if (normalized.isEmpty()) {
            return null;
        }

        for (Map.Entry<String, String> entry : WORLD_NAME_BY_MESSAGE.entrySet()) {
            if (normalized.equals(entry.getKey()) || normalized.startsWith(entry.getKey() + " ")) {
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * Lowercases with the root locale, collapses each whitespace run to one space and trims; a
     * null value throws.
     */
    private static String normalize(String value) {
        return value.toLowerCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
    }

    /**
     * Only IOException is swallowed; any other exception from close propagates.
     */
    private void closeQuietly() {
        try {
            this.discord.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * tick compares records with equals over all four fields to skip republishing.
     */
    private record PresenceSnapshot(String nick, String worldName, int port, long sessionStartedAt) {
        private PresenceSnapshot {
            Objects.requireNonNull(nick);
            Objects.requireNonNull(worldName);
        }
    }
}
