/*
 * Per-frame render input: a screen definition, its texture if any, and loading and error flags.
 */
package com.ixvelin.video.render;

import com.ixvelin.video.model.VideoScreenDefinition;

import net.minecraft.class_2960;

public record VideoRenderEntry(VideoScreenDefinition definition, class_2960 texture, boolean loading, boolean error) {
}
