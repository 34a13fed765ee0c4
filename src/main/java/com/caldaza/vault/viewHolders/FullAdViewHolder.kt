/*
 * Binds a native ad row's media view and other asset slots to its ad container once, and exposes
 * the row's root as a layout.
 */
package com.caldaza.vault.viewHolders

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.caldaza.vault.R
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.UnifiedNativeAdView

class FullAdViewHolder(adViewHolder: View): RecyclerView.ViewHolder(adViewHolder) {

    var adView: UnifiedNativeAdView

    var adContainer: ConstraintLayout

    init {
        adView = adViewHolder.findViewById(R.id.ad_view)
        // The row's root view must itself be a ConstraintLayout; any other type makes this cast
        // fail when the holder is built.
        adContainer = adViewHolder as ConstraintLayout
        val adMedia = adViewHolder.findViewById<MediaView>(R.id.ad_media)
        adView.mediaView = adMedia
        // Slots are looked up from the row root, so they need not sit inside the ad view.
        adView.headlineView = adViewHolder.findViewById(R.id.ad_headline)
        adView.callToActionView = adViewHolder.findViewById(R.id.ad_call_to_action)
        adView.iconView = adViewHolder.findViewById(R.id.ad_icon)
        adView.priceView = adViewHolder.findViewById(R.id.ad_price)
        adView.storeView = adViewHolder.findViewById(R.id.ad_store)
        adView.starRatingView = adViewHolder.findViewById(R.id.ad_stars)
        adView.advertiserView = adViewHolder.findViewById(R.id.ad_advertiser)
    }
}
