/*
 * Glide cache key tied to a PhotoModel. Two keys are equal and hash alike when their photo models
 * are equal, while the disk cache key uses only the model's path.
 */
package com.caldaza.vault.glide

import com.caldaza.vault.data_models.PhotoModel
import com.bumptech.glide.load.Key

import java.security.MessageDigest

class EncryptionModelLoaderKey(photoModel: PhotoModel) : Key {

    private val mPhotoModel: PhotoModel = photoModel

    override fun equals(o: Any?): Boolean {
        return o is EncryptionModelLoaderKey
                && mPhotoModel == o.mPhotoModel
    }

    override fun hashCode(): Int {
        return mPhotoModel.hashCode()
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        // The path is written as UTF-8 bytes, and this throws if mPath is null.
        messageDigest.update(mPhotoModel.mPath!!.toByteArray(Charsets.UTF_8))
    }
}
