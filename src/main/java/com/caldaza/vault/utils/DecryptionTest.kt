/*
 * Activity that decrypts one fixed image file with Encryption.decryptImage and a built-in 16-byte
 * IV, then shows the result in an ImageView through Glide. getIV packs the IV values into bytes
 * before the decrypt call. The Glide request runs with submit, so the listener alone puts the
 * drawable on screen.
 */
package com.caldaza.vault.utils

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import com.caldaza.vault.R
import com.caldaza.vault.glide.GlideApp
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

import java.io.File

class DecryptionTest : AppCompatActivity()
{
    var encUtil : Encryption? = null
    /**
     * A fixed file read from the device's shared Download folder.
     */
    var path = "/storage/emulated/0/Download/asset.png"
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_decryption_test)

        var decImageView = findViewById<ImageView>(R.id.decImageView)
        encUtil = Encryption(this)

        var iv = getIV(11.toUInt(), 203.toUInt(), 222.toUInt(), 24.toUInt(), 106.toUInt(), 93.toUInt(), 183.toUInt(), 74.toUInt(), 65.toUInt(), 74.toUInt(), 170.toUInt(), 68.toUInt(), 123.toUInt(), 87.toUInt(), 208.toUInt(), 221.toUInt());

        // The decrypted data is kept out of both Glide caches and gets no Glide transformation, so
        // it is decoded fresh on each load.
        GlideApp.with(this).load(encUtil?.decryptImage(File(path), iv))
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .dontTransform()
            .listener(object : RequestListener<Drawable>
            {
                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean
                {
                    // The drawable is set by hand because true tells Glide the listener handled
                    // it, and submit() does not bind a view. submit() calls this on the loader's
                    // thread, so the view is set on the UI thread.
                    runOnUiThread { decImageView?.setImageDrawable(resource) }
                    return true
                }

                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean
                {
                    // Returning true consumes the failure, so nothing is shown and no error is
                    // raised.
                    return true
                }
            })
            .submit()
    }

    private fun getIV(vararg compIV: UInt): ByteArray
    {
        var iv = ByteArray(compIV.size)
        for (i in 0..compIV.size-1)
        {
            // toByte keeps the low 8 bits, so values above 127 wrap to negatives; for example, 200
            // becomes -56.
            iv[i] = compIV[i].toByte()
        }
        return iv
    }
}
