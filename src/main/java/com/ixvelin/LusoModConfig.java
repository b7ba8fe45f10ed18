/*
 * Holds the single rich presence toggle and persists it as pretty-printed JSON in lusomod.json
 * under the Fabric config directory. load writes a default file when none exists. When reading or
 * parsing fails it uses defaults in memory and leaves the file as it is. save creates the
 * directory if needed and logs I/O errors instead of throwing them, so callers never handle a
 * failed write.
 */
package com.ixvelin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class LusoModConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("LusoMod");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("lusomod.json");

    /**
     * A file without this key keeps the default of true, since Gson runs the no-argument
     * constructor before filling fields.
     */
    private boolean richPresenceEnabled = true;

    static LusoModConfig load() {
        if (!Files.exists(CONFIG_PATH)) {
            LusoModConfig config = new LusoModConfig();
            config.save();
            return config;
        }

        try (Reader reader = Files.newBufferedReader(CONFIG_PATH)) {
            LusoModConfig config = GSON.fromJson(reader, LusoModConfig.class);
            // Gson returns null for an empty file, and defaults are used then.
            return config == null ? new LusoModConfig() : config;
        } catch (Exception ex) {
            LOGGER.warn("Falha a ler {}: {}", CONFIG_PATH, ex.getMessage());
            return new LusoModConfig();
        }
    }

    boolean isRichPresenceEnabled() {
        return this.richPresenceEnabled;
    }

    void setRichPresenceEnabled(boolean richPresenceEnabled) {
        this.richPresenceEnabled = richPresenceEnabled;
    }

    void save() {
        try {
            Files.createDirectories(CONFIG_PATH.getParent());
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH)) {
                GSON.toJson(this, writer);
            }
        } catch (IOException ex) {
            LOGGER.warn("Falha a guardar {}: {}", CONFIG_PATH, ex.getMessage());
        }
    }
}
