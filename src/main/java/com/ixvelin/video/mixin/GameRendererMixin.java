/*
 * Changes the behaviour of two class_757 methods while VideoFullscreenViewController reports
 * fullscreen as active, and leaves them untouched otherwise.
 */
package com.ixvelin.video.mixin;

import com.ixvelin.video.runtime.VideoFullscreenViewController;

import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_757.class)
public abstract class GameRendererMixin {
    /**
     * Injected at RETURN, so the original value is computed first and then replaced by the
     * controller's fullscreen value in degrees, which does not depend on the camera, tick progress
     * or flag arguments.
     */
    @Inject(method = "method_3196", at = @At("RETURN"), cancellable = true)
    private void lusomod$useStableVideoFullscreenFov(
            class_4184 camera,
            float tickProgress,
            boolean changingFov,
            CallbackInfoReturnable<Float> cir
    ) {
        VideoFullscreenViewController controller = VideoFullscreenViewController.INSTANCE;
        if (controller.isFullscreenActive()) {
            cir.setReturnValue(controller.fullscreenFovDegrees(class_310.method_1551()));
        }
    }

    /**
     * Cancels at HEAD, so method_3172 does none of its work in any frame while fullscreen is
     * active.
     */
    @Inject(method = "method_3172", at = @At("HEAD"), cancellable = true)
    private void lusomod$hideHandDuringVideoFullscreen(
            float tickProgress,
            boolean sleeping,
            Matrix4f positionMatrix,
            CallbackInfo ci
    ) {
        if (VideoFullscreenViewController.INSTANCE.isFullscreenActive()) {
            ci.cancel();
        }
    }
}
