/*
 * Reads every fabric.mod.json on the class path into a map keyed by mod id, beside a fixed
 * minecraft entry, and answers mod, config-dir and entrypoint queries from it; the game directory
 * comes from the stubs.gameDir property (default run), and entrypoints are built only through a
 * class's no-argument constructor.
 */
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;

/** Stand-in for Fabric Loader's implementation: reads fabric.mod.json from the class path. */
public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private final Map<String, JsonObject> mods = new LinkedHashMap<>();

    private FabricLoaderImpl() {
        JsonObject minecraft = new JsonObject();
        minecraft.addProperty("version", "1.21.10");
        mods.put("minecraft", minecraft);
        try {
            Enumeration<URL> files = FabricLoaderImpl.class.getClassLoader().getResources("fabric.mod.json");
            while (files.hasMoreElements()) {
                try (InputStream in = files.nextElement().openStream()) {
                    JsonObject mod = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                    mods.put(mod.get("id").getAsString(), mod);
                }
            }
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    public Path getGameDir() {
        return Path.of(System.getProperty("stubs.gameDir", "run")).toAbsolutePath();
    }

    @Override
    public Path getConfigDir() {
        return getGameDir().resolve("config");
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        JsonObject mod = mods.get(id);
        return mod == null ? Optional.empty() : Optional.of(() -> () -> () -> mod.get("version").getAsString());
    }

    @Override
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        for (JsonObject mod : mods.values()) {
            JsonObject all = mod.getAsJsonObject("entrypoints");
            if (all == null || !all.has(key)) {
                continue;
            }
            for (JsonElement entry : all.getAsJsonArray(key)) {
                String className = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
                try {
                    entrypoints.add(type.cast(Class.forName(className).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException("Entrypoint " + className, ex);
                }
            }
        }
        return entrypoints;
    }
}
