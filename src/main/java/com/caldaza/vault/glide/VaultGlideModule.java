package com.caldaza.vault.glide;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module. Glide's annotation processor generates GlideApp, GlideRequests and
 * GlideRequest in this package from it. It registers no components of its own: the loaders in this
 * package are not used by any request.
 */
@GlideModule
public final class VaultGlideModule extends AppGlideModule {

    // Every module is declared in code; nothing is read from the manifest.
    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
