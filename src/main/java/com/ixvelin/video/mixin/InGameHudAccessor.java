/*
 * Mixin accessor interface exposing six private fields of class_329 for reading: four int tick
 * counts and two class_2561 values. There are no setters, so callers can read these fields but not
 * change them.
 */
package com.ixvelin.video.mixin;

import net.minecraft.class_2561;
import net.minecraft.class_329;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_329.class)
public interface InGameHudAccessor {
    @Accessor("field_2023")
    int lusomod$getTitleRemainTicks();

    @Accessor("field_2016")
    class_2561 lusomod$getTitle();

    @Accessor("field_2039")
    class_2561 lusomod$getSubtitle();

    @Accessor("field_2037")
    int lusomod$getTitleFadeInTicks();

    @Accessor("field_2017")
    int lusomod$getTitleStayTicks();

    @Accessor("field_2036")
    int lusomod$getTitleFadeOutTicks();
}
