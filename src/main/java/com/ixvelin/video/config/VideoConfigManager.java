/*
 * Loads and saves the addon settings and the list of screen definitions as two JSON files in a
 * lusomod_video folder under the given root. Loading never throws: a missing file is created with
 * defaults, and an unreadable one is copied aside with a timestamp suffix while defaults or an
 * empty list are returned. Saving goes through atomicWrite, which writes a temp file, proves it
 * parses back, keeps the old file as .bak, and then moves the temp file into place. A custom
 * deserializer makes every screen field mandatory, so one bad entry rejects the whole screens
 * file.
 */
package com.ixvelin.video.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.ixvelin.video.model.MediaSource;
import com.ixvelin.video.model.ScreenFacing;
import com.ixvelin.video.model.VideoScreenDefinition;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class VideoConfigManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("LusoMod/VideoConfig");
    /**
     * The adapter applies to each element of VideoScreenConfigFile's list, both when loading
     * screens and when atomicWrite re-reads what it just wrote.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(VideoScreenDefinition.class, new VideoScreenDefinitionDeserializer())
            .setPrettyPrinting()
            .create();

    private final Path configDir;
    private final Path configPath;
    private final Path screensPath;

    /**
     * Only computes paths; atomicWrite creates the directory when it first writes.
     */
    public VideoConfigManager(Path configRoot) {
        this.configDir = configRoot.resolve("lusomod_video");
        this.configPath = configDir.resolve("video-config.json");
        this.screensPath = configDir.resolve("video-screens.json");
    }

    public Path getConfigDir() {
        return configDir;
    }

    public Path getConfigPath() {
        return configPath;
    }

    public Path getScreensPath() {
        return screensPath;
    }

    public VideoAddonConfig loadConfig() {
        // On a first run the default settings are written to disk before they are returned.
        if (!Files.exists(configPath)) {
            VideoAddonConfig config = new VideoAddonConfig();
            saveConfig(config);
            return config;
        }

        try (Reader reader = Files.newBufferedReader(configPath)) {
            VideoAddonConfig config = GSON.fromJson(reader, VideoAddonConfig.class);
            // Gson returns null for an empty file, which is treated as all defaults.
            if (config == null) {
                config = new VideoAddonConfig();
            }
            config.sanitize();
            return config;
        } catch (Exception ex) {
            backupInvalid(configPath);
            LOGGER.warn("Falha a ler {}: {}", configPath, ex.getMessage());
            return new VideoAddonConfig();
        }
    }

    public List<VideoScreenDefinition> loadScreens() {
        // As with the settings, a missing file is created, here holding an empty screens array.
        if (!Files.exists(screensPath)) {
            saveScreens(List.of());
            return List.of();
        }

        try (Reader reader = Files.newBufferedReader(screensPath)) {
            VideoScreenConfigFile file = GSON.fromJson(reader, VideoScreenConfigFile.class);
            if (file == null) {
                return List.of();
            }

            List<VideoScreenDefinition> valid = new ArrayList<>();
            // getScreens never returns null, even when the screens key is absent or null. JSON
            // null elements arrive as null and are skipped rather than failing the load.
            for (VideoScreenDefinition screen : file.getScreens()) {
                if (screen != null) {
                    valid.add(screen);
                }
            }

            // Only the first 32 screens in file order are kept, so with 40 entries the last 8 are
            // dropped. The returned list is unmodifiable.
            if (valid.size() > 32) {
                return List.copyOf(valid.subList(0, 32));
            }
            return List.copyOf(valid);
        } catch (Exception ex) {
            backupInvalid(screensPath);
            LOGGER.warn("Falha a ler {}: {}", screensPath, ex.getMessage());
            return List.of();
        }
    }

    public void saveConfig(VideoAddonConfig config) {
        // sanitize changes the caller's object, so the config in memory matches what gets written.
        config.sanitize();
        atomicWrite(configPath, config, VideoAddonConfig.class);
    }

    public void saveScreens(List<VideoScreenDefinition> screens) {
        VideoScreenConfigFile file = new VideoScreenConfigFile();
        file.setScreens(screens == null ? List.of() : screens);
        atomicWrite(screensPath, file, VideoScreenConfigFile.class);
    }

    /**
     * The steps run in this order: write the temp file, verify it, back up the target, replace it.
     * Any failure is logged and swallowed, so callers are not told, the target keeps its previous
     * content and a stale .tmp may remain. ATOMIC_MOVE throws on file systems that cannot move
     * atomically, which also leaves the target unchanged.
     */
    private <T> void atomicWrite(Path path, T value, Class<T> type) {
        try {
            Files.createDirectories(configDir);
            Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
            Path backup = path.resolveSibling(path.getFileName() + ".bak");

            try (Writer writer = Files.newBufferedWriter(tmp)) {
                GSON.toJson(value, writer);
            }

            // The re-read also goes through the strict deserializer. Gson omits null fields when
            // writing, so a screen whose name is null produces JSON without a name key. The
            // re-read then throws and the existing file is not replaced.
            try (Reader reader = Files.newBufferedReader(tmp)) {
                T parsed = GSON.fromJson(reader, type);
                if (parsed == null) {
                    throw new JsonParseException("written JSON parsed as null");
                }
            }

            // Each successful save overwrites .bak with the content from just before that save.
            if (Files.exists(path)) {
                Files.copy(path, backup, StandardCopyOption.REPLACE_EXISTING);
            }

            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception ex) {
            LOGGER.warn("Falha a guardar {}: {}", path, ex.getMessage());
        }
    }

    /**
     * The millisecond stamp gives each failed load its own copy instead of overwriting an earlier
     * one; the original file is neither moved nor deleted.
     */
    private void backupInvalid(Path path) {
        if (!Files.exists(path)) {
            return;
        }
        try {
            String stamp = Long.toString(Instant.now().toEpochMilli());
            Files.copy(path, path.resolveSibling(path.getFileName() + ".invalid-" + stamp), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ex) {
            LOGGER.warn("Falha a criar backup de {}: {}", path, ex.getMessage());
        }
    }

    /**
     * Builds a screen only when every field is present and non-null. getAsDouble, getAsInt and the
     * like throw on wrong types, and UUID.fromString throws on a malformed id. These exceptions
     * reach the catch in loadScreens, which discards the whole file.
     */
    private static final class VideoScreenDefinitionDeserializer implements JsonDeserializer<VideoScreenDefinition> {
        @Override
        public VideoScreenDefinition deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
            JsonObject object = json.getAsJsonObject();
            MediaSource source = readSource(object, context);

            return new VideoScreenDefinition(
                    UUID.fromString(requiredString(object, "id")),
                    requiredString(object, "name"),
                    requiredString(object, "serverAddress"),
                    requiredString(object, "dimension"),
                    requiredDouble(object, "x"),
                    requiredDouble(object, "y"),
                    requiredDouble(object, "z"),
                    context.deserialize(required(object, "facing"), ScreenFacing.class),
                    requiredDouble(object, "width"),
                    requiredDouble(object, "height"),
                    source,
                    requiredBoolean(object, "enabled"),
                    requiredBoolean(object, "playing"),
                    requiredBoolean(object, "loop"),
                    requiredDouble(object, "playbackPositionSeconds"),
                    requiredLong(object, "synchronizationEpochMillis"),
                    requiredDouble(object, "volume"),
                    requiredDouble(object, "renderDistance"),
                    requiredDouble(object, "audioDistance"),
                    requiredInt(object, "browserWidth"),
                    requiredInt(object, "browserHeight")
            );
        }

        /**
         * A source object takes precedence. The youtubeVideoId string is used only when source is
         * absent or not an object, so "source": "abc" falls through to youtubeVideoId, or fails if
         * that key is missing.
         */
        private static MediaSource readSource(JsonObject object, JsonDeserializationContext context) {
            if (object.has("source") && object.get("source").isJsonObject()) {
                return context.deserialize(object.get("source"), MediaSource.class);
            }

            if (object.has("youtubeVideoId")) {
                return MediaSource.youtubeVideo(requiredString(object, "youtubeVideoId"));
            }

            throw new JsonParseException("screen source is required");
        }

        private static JsonElement required(JsonObject object, String field) {
            // An explicit JSON null counts as missing.
            if (!object.has(field) || object.get(field).isJsonNull()) {
                throw new JsonParseException(field + " is required");
            }
            return object.get(field);
        }

        private static String requiredString(JsonObject object, String field) {
            return required(object, field).getAsString();
        }

        private static double requiredDouble(JsonObject object, String field) {
            return required(object, field).getAsDouble();
        }

        private static long requiredLong(JsonObject object, String field) {
            return required(object, field).getAsLong();
        }

        private static int requiredInt(JsonObject object, String field) {
            return required(object, field).getAsInt();
        }

        private static boolean requiredBoolean(JsonObject object, String field) {
            return required(object, field).getAsBoolean();
        }
    }
}
