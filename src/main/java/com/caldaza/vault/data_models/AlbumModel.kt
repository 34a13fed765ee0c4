/*
 * Pairs an optional album row with an optional native ad for one entry; both default to null and
 * can be reassigned.
 */
package com.caldaza.vault.data_models

import com.caldaza.vault.entities.AlbumEntity
import com.google.android.gms.ads.formats.UnifiedNativeAd

class AlbumModel {
    var mAlbumEntity: AlbumEntity? = null
    var mAd: UnifiedNativeAd? = null

    constructor(albumEntity: AlbumEntity? = null, ad: UnifiedNativeAd? = null) {
        mAlbumEntity = albumEntity
        mAd = ad
    }
}
