/*
 * Wraps a list row showing a native ad and binds the ad's text and image slots to its container
 * once, when the row is created, so recycled rows need no further lookups.
 */
package com.caldaza.vault.viewHolders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.caldaza.vault.R
import com.google.android.gms.ads.formats.UnifiedNativeAdView

class AdViewHolder(adViewHolder: View): RecyclerView.ViewHolder(adViewHolder) {
    var adView: UnifiedNativeAdView = adViewHolder.findViewById(R.id.ad_view)

    /**
     * Asset views are searched only inside the ad container, so each must be its descendant.
     */
    init {
        adView.headlineView = adView.findViewById(R.id.ad_headline)
        adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
        adView.iconView = adView.findViewById(R.id.ad_icon)
        adView.priceView = adView.findViewById(R.id.ad_price)
        adView.storeView = adView.findViewById(R.id.ad_store)
        adView.starRatingView = adView.findViewById(R.id.ad_stars)
        adView.advertiserView = adView.findViewById(R.id.ad_advertiser)
    }
}
