/*
 * Wraps the screens list as the root object of the screens JSON file, keeping the list non-null
 * and mutable even when Gson reads a null or the setter receives an immutable list.
 */
package com.ixvelin.video.config;

import com.ixvelin.video.model.VideoScreenDefinition;

import java.util.ArrayList;
import java.util.List;

public final class VideoScreenConfigFile {
    private List<VideoScreenDefinition> screens = new ArrayList<>();

    public List<VideoScreenDefinition> getScreens() {
        if (screens == null) {
            screens = new ArrayList<>();
        }
        return screens;
    }

    public void setScreens(List<VideoScreenDefinition> screens) {
        this.screens = screens == null ? new ArrayList<>() : new ArrayList<>(screens);
    }
}
