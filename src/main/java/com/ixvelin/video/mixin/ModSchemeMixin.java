package com.ixvelin.video.mixin;

import com.cinemamod.mcef.MIMEUtil;
import com.cinemamod.mcef.ModScheme;

import java.io.InputStream;
import java.util.Locale;

import org.cef.callback.CefCallback;
import org.cef.network.CefRequest;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ModScheme.class, remap = false)
public abstract class ModSchemeMixin {
    private static final String SCHEME_PREFIX = "mod://";

    @Shadow(remap = false)
    @Final
    private String url;

    @Shadow(remap = false)
    private InputStream is;

    @Shadow(remap = false)
    private String contentType;

    // Resolves mod://<namespace>/<path> to assets/<namespace>/html/<path>, tolerating extra leading slashes.
    @Inject(method = "processRequest", at = @At("HEAD"), cancellable = true, remap = false)
    private void lusomod$loadResourceWithoutLeadingSlash(CefRequest request, CefCallback callback, CallbackInfoReturnable<Boolean> cir) {
        if (this.url == null || !this.url.startsWith(SCHEME_PREFIX)) {
            return;
        }

        String raw = stripLeadingSlashes(this.url.substring(SCHEME_PREFIX.length()));
        int split = raw.indexOf('/');
        if (split < 1 || split >= raw.length() - 1) {
            return;
        }

        String namespace = raw.substring(0, split).toLowerCase(Locale.US);
        // Both parts are lowercased, so a resource whose file name has capitals is never found
        // here and the original handler takes over.
        String path = stripLeadingSlashes(raw.substring(split + 1)).toLowerCase(Locale.US);
        if (namespace.isBlank() || path.isBlank() || namespace.charAt(0) == '.' || path.charAt(0) == '.') {
            return;
        }

        String resourcePath = "assets/" + namespace + "/html/" + path;
        InputStream stream = ModSchemeMixin.class.getClassLoader().getResourceAsStream(resourcePath);
        if (stream == null) {
            return;
        }

        this.is = stream;
        // Reset first so that a file without a usable extension, such as "readme", leaves the
        // content type null.
        this.contentType = null;

        int dot = path.lastIndexOf('.');
        if (dot >= 0 && dot < path.length() - 1) {
            String extension = path.substring(dot + 1);
            this.contentType = MIMEUtil.mimeFromExtension(extension);
        }

        // Continue signals that the response is ready, and returning true cancels the original
        // processRequest.
        callback.Continue();
        cir.setReturnValue(true);
    }

    private static String stripLeadingSlashes(String value) {
        int index = 0;
        while (index < value.length() && value.charAt(index) == '/') {
            index++;
        }
        return value.substring(index);
    }
}
