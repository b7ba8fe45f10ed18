/*
 * Keeps screen definitions in memory keyed by id, filled from the config manager when built and on
 * each reload, and written back through it after an upsert or a remove that found its id.
 * replaceAll only swaps the in-memory set and never saves. Saves are sorted by name, while lookups
 * and iteration follow the order in which ids were first put. getScreens returns a read-only live
 * view, so callers see later changes without fetching again.
 */
package com.ixvelin.video.provider;

import com.ixvelin.video.config.VideoConfigManager;
import com.ixvelin.video.model.VideoScreenDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public final class LocalVideoScreenDataProvider implements VideoScreenDataProvider {
    private final VideoConfigManager configManager;
    /**
     * LinkedHashMap keeps first-insertion order, so an upsert of an id already present replaces
     * the value but keeps its place.
     */
    private final Map<UUID, VideoScreenDefinition> screens = new LinkedHashMap<>();
    /**
     * Wraps the map's values rather than copying them, so this one view stays current through
     * every clear and put.
     */
    private final Collection<VideoScreenDefinition> screensView = Collections.unmodifiableCollection(screens.values());

    public LocalVideoScreenDataProvider(VideoConfigManager configManager) {
        this.configManager = configManager;
        // Runs during construction, so configManager must already be able to load screens.
        reload();
    }

    public void reload() {
        replaceAll(configManager.loadScreens());
    }

    public void save() {
        // Sorting a copy leaves the map's own order alone; List.sort is stable, so screens with
        // equal names keep their map order.
        List<VideoScreenDefinition> sorted = new ArrayList<>(screens.values());
        sorted.sort(Comparator.comparing(VideoScreenDefinition::name));
        configManager.saveScreens(sorted);
    }

    @Override
    public VideoProviderMode mode() {
        return VideoProviderMode.LOCAL;
    }

    @Override
    public Collection<VideoScreenDefinition> getScreens() {
        return screensView;
    }

    @Override
    public Optional<VideoScreenDefinition> findById(UUID id) {
        return Optional.ofNullable(screens.get(id));
    }

    @Override
    public Optional<VideoScreenDefinition> findByName(String name) {
        if (name == null) {
            return Optional.empty();
        }
        // Case-insensitive match; Locale.ROOT keeps lowercasing the same in every default locale.
        // If two names differ only in case, the first in map order wins.
        String normalized = name.toLowerCase(Locale.ROOT);
        return screens.values().stream()
            .filter(screen -> screen.name().toLowerCase(Locale.ROOT).equals(normalized))
            .findFirst();
    }

    @Override
    public void replaceAll(Collection<VideoScreenDefinition> newScreens) {
        // Clearing first means a null argument leaves the provider empty.
        screens.clear();
        // If newScreens repeats an id, the later element replaces the earlier one, but both count
        // toward the limit, so fewer than 32 distinct screens can remain.
        if (newScreens != null) {
            // At most 32 screens are kept
            newScreens.stream().limit(32L).forEach(screen -> screens.put(screen.id(), screen));
        }
    }

    @Override
    public void upsert(VideoScreenDefinition screen) {
        screens.put(screen.id(), screen);
        save();
    }

    @Override
    public void remove(UUID id) {
        // Only a removal that actually happened rewrites the config, so an unknown id causes no
        // save.
        if (screens.remove(id) != null) {
            save();
        }
    }
}
