/*
 * Appends a call to VideoFullscreenViewController.applyCamera at the end of
 * class_4184.method_19321 and passes the instance, so the controller acts on the state that method
 * leaves behind after the original code has run.
 */
package com.ixvelin.video.mixin;

import com.ixvelin.video.runtime.VideoFullscreenViewController;

import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_4184.class)
public abstract class CameraMixin {
    @Inject(method = "method_19321", at = @At("TAIL"))
    private void lusomod$applyVideoFullscreenCamera(CallbackInfo ci) {
        VideoFullscreenViewController.INSTANCE.applyCamera((class_4184) (Object) this);
    }
}
