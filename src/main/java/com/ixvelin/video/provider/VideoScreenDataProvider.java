/*
 * Contract for a source of screen definitions: lookup by id or name, bulk replacement, single
 * upsert and removal, and a mode tag.
 */
package com.ixvelin.video.provider;

import com.ixvelin.video.model.VideoScreenDefinition;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public interface VideoScreenDataProvider {
    VideoProviderMode mode();

    Collection<VideoScreenDefinition> getScreens();

    Optional<VideoScreenDefinition> findById(UUID id);

    Optional<VideoScreenDefinition> findByName(String name);

    void replaceAll(Collection<VideoScreenDefinition> screens);

    void upsert(VideoScreenDefinition screen);

    void remove(UUID id);

    /**
     * Goes through replaceAll, so it persists only if that method does; the local provider does
     * not save here.
     */
    default void clear() {
        replaceAll(List.of());
    }
}
