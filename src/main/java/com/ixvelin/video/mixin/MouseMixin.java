/*
 * Injects at the head of method_1601 in class_312 and passes input.comp_4801() and the action to
 * VideoFullscreenViewController.INSTANCE.handleMouseButton; when that returns true, the rest of
 * method_1601 does not run.
 */
package com.ixvelin.video.mixin;

import com.ixvelin.video.runtime.VideoFullscreenViewController;

import net.minecraft.class_11910;
import net.minecraft.class_312;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_312.class)
public abstract class MouseMixin {
    /**
     * A click the fullscreen controller takes is cancelled at HEAD, so it goes no further.
     */
    @Inject(method = "method_1601", at = @At("HEAD"), cancellable = true)
    private void lusomod$handleVideoFullscreenClick(long window, class_11910 input, int action, CallbackInfo ci) {
        if (VideoFullscreenViewController.INSTANCE.handleMouseButton(input.comp_4801(), action)) {
            ci.cancel();
        }
    }
}
