package com.ixvelin.video.mixin;

import com.ixvelin.video.runtime.VideoFullscreenViewController;

import net.minecraft.class_11908;
import net.minecraft.class_309;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_309.class)
public abstract class KeyboardMixin {
    /**
     * A key the fullscreen controller takes, such as Esc leaving fullscreen, is cancelled at HEAD,
     * so it goes no further.
     */
    @Inject(method = "method_1466", at = @At("HEAD"), cancellable = true)
    private void lusomod$handleVideoFullscreenKey(long window, int action, class_11908 input, CallbackInfo ci) {
        if (VideoFullscreenViewController.INSTANCE.handleKey(input.comp_4795(), action)) {
            ci.cancel();
        }
    }
}
