/*
 * Factory that Glide calls to get the loader for CipherInputStream models. Each build returns a
 * new EncryptedModelLoader that ignores the multi-factory and holds no state, so teardown has
 * nothing to release.
 */
package com.caldaza.vault.glide

import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.load.model.ModelLoaderFactory
import com.bumptech.glide.load.model.MultiModelLoaderFactory

import javax.crypto.CipherInputStream

class EncryptedModelLoaderFactory : ModelLoaderFactory<CipherInputStream, CipherInputStream> {

    override fun build(multiFactory: MultiModelLoaderFactory): ModelLoader<CipherInputStream, CipherInputStream> {
        return EncryptedModelLoader()
    }

    override fun teardown() {
        // nothing to tear down
    }
}
