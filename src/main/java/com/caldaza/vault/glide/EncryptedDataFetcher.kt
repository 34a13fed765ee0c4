/*
 * Hands an already-open CipherInputStream straight to Glide. loadData reports it ready at once, so
 * there is no work to cancel and nothing is released on cleanup. The data is tagged as coming from
 * a local source.
 */
package com.caldaza.vault.glide

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.data.DataFetcher

import javax.crypto.CipherInputStream

class EncryptedDataFetcher(private var mModel: CipherInputStream) :
        DataFetcher<CipherInputStream> {

    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in CipherInputStream>) {
        // The stream is passed on as it is; this fetcher never reads or closes it.
        callback.onDataReady(mModel)
    }

    override fun cleanup() {
    }

    override fun cancel() {
        // cannot cancel
    }

    override fun getDataClass(): Class<CipherInputStream> {
        return CipherInputStream::class.java
    }

    override fun getDataSource(): DataSource {
        return DataSource.LOCAL
    }
}
