/*
 * Glide model loader that accepts every CipherInputStream and wraps it in an EncryptedDataFetcher,
 * so the stream is both the model and the data that is fetched.
 */
package com.caldaza.vault.glide

import com.bumptech.glide.load.Options
import com.bumptech.glide.load.model.ModelLoader
import com.bumptech.glide.signature.ObjectKey

import javax.crypto.CipherInputStream

class EncryptedModelLoader : ModelLoader<CipherInputStream, CipherInputStream> {

    override fun handles(file: CipherInputStream): Boolean {
        return true
    }

    override fun buildLoadData(model: CipherInputStream, width: Int, height: Int, options: Options): ModelLoader.LoadData<CipherInputStream> {

        // The cache key is the stream's toString, which by default names the instance, so each new
        // stream gets its own key.
        return ModelLoader.LoadData(ObjectKey(model.toString()), EncryptedDataFetcher(model))
    }
}
