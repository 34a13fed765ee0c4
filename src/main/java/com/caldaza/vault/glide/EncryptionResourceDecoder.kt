/*
 * Glide decoder that turns a decrypting stream into a drawable. It buffers the stream, decodes a
 * bitmap from it, wraps that bitmap in a resource tied to Glide's bitmap pool, and returns a
 * BitmapDrawable resource that is built lazily.
 */
package com.caldaza.vault.glide

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable

import com.bumptech.glide.Glide
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.ResourceDecoder
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.bitmap.BitmapResource
import com.bumptech.glide.load.resource.bitmap.LazyBitmapDrawableResource

import java.io.BufferedInputStream

import javax.crypto.CipherInputStream

class EncryptionResourceDecoder(var context: Context) : ResourceDecoder<CipherInputStream, BitmapDrawable> {

    override fun handles(file: CipherInputStream, options: Options): Boolean {
        return true
    }

    override fun decode(
            data: CipherInputStream,
            width: Int,
            height: Int,
            options: Options): Resource<BitmapDrawable>? {

        val input = BufferedInputStream(data)

        // The requested width and height are not used, so the bitmap keeps the image's own size.
        // decodeStream returns null when the bytes cannot be decoded.
        val bitmap = BitmapFactory.decodeStream(input)

        val bitmapResource = BitmapResource(bitmap,
                Glide.get(this.context).bitmapPool)

        // The drawable is created only when Glide asks for it, using the context's resources.
        return LazyBitmapDrawableResource.obtain(this.context.resources, bitmapResource)
    }
}
