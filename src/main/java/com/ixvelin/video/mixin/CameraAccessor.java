/*
 * Mixin accessor interface on class_4184: the getter reads its private field_18712, and the two
 * invokers call its methods method_19322 and method_19325 from outside the class.
 */
package com.ixvelin.video.mixin;

import net.minecraft.class_243;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_4184.class)
public interface CameraAccessor {
    @Accessor("field_18712")
    class_243 lusomod$getPos();

    @Invoker("method_19322")
    void lusomod$setPos(class_243 pos);

    @Invoker("method_19325")
    void lusomod$setRotation(float yaw, float pitch);
}
