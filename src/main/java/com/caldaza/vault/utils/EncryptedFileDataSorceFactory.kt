/*
 * Supplies ExoPlayer with a new EncryptedFileDataSource on each createDataSource call, passing
 * every one the same Cipher object, listener, key and IV held in its mutable properties.
 */
package com.caldaza.vault.utils

import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.TransferListener
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class EncryptedFileDataSorceFactory(
    var decCipher: Cipher,
    var listener: TransferListener? = null,
    var keySpec: SecretKeySpec,
    var ivSpec: IvParameterSpec): DataSource.Factory {

    override fun createDataSource(): DataSource {
        return EncryptedFileDataSource(decCipher,listener,keySpec,ivSpec)
    }
}
