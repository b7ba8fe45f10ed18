/*
 * Cancels three class_329 drawing methods at their start while VideoFullscreenViewController
 * reports fullscreen as active; otherwise each method runs unchanged. The controller is checked on
 * every call, so the methods draw again as soon as fullscreen ends.
 */
package com.ixvelin.video.mixin;

import com.ixvelin.video.runtime.VideoFullscreenViewController;

import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_329.class)
public abstract class InGameHudMixin {
    /**
     * Each injection cancels before the method body runs, so nothing that method would draw
     * appears in that frame.
     */
    @Inject(method = "method_55805", at = @At("HEAD"), cancellable = true)
    private void lusomod$hideMainHudDuringVideoFullscreen(class_332 context, class_9779 tickCounter, CallbackInfo ci) {
        if (VideoFullscreenViewController.INSTANCE.isFullscreenActive()) {
            ci.cancel();
        }
    }

    @Inject(method = "method_1749", at = @At("HEAD"), cancellable = true)
    private void lusomod$hideHeldItemTooltipDuringVideoFullscreen(class_332 context, CallbackInfo ci) {
        if (VideoFullscreenViewController.INSTANCE.isFullscreenActive()) {
            ci.cancel();
        }
    }

    @Inject(method = "method_55800", at = @At("HEAD"), cancellable = true)
    private void lusomod$hideOverlayMessageDuringVideoFullscreen(class_332 context, class_9779 tickCounter, CallbackInfo ci) {
        if (VideoFullscreenViewController.INSTANCE.isFullscreenActive()) {
            ci.cancel();
        }
    }
}
