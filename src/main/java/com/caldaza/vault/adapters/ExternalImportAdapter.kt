/*
 * A RecyclerView adapter that shows a list of albums with native ads mixed in, driven by the mIsAd
 * flag on each AlbumEntity in data. getItemViewType maps each entry to type 0 (ad) or 1 (album),
 * and the create and bind methods branch on that type. Album rows get a name, a lock or
 * photo-count state, and a thumbnail loaded through Glide; encrypted thumbnails are decrypted
 * first with encUtils. Ad rows read from adCache, or call loadAd, whose callback fills the cache
 * and rebinds the row.
 */
package com.caldaza.vault.adapters

import android.app.Activity
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caldaza.vault.App
import com.caldaza.vault.R
import com.caldaza.vault.entities.AlbumEntity
import com.caldaza.vault.glide.GlideApp
import com.caldaza.vault.utils.Encryption
import com.caldaza.vault.viewHolders.AdViewHolder
import com.bumptech.glide.request.RequestOptions
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import java.io.File

class ExternalImportAdapter(activity: Activity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Ads and albums share this one list, so the index into it is also the adapter position and
     * the key into adCache.
     */
    var data: ArrayList<AlbumEntity> = ArrayList()
    var mActivity: Activity

    var encUtils = Encryption(activity.baseContext)

    /**
     * Loaded ads keyed by adapter position; an entry appears only after its ad has finished
     * loading, and binding fills the holder's view with it.
     */
    var adCache = HashMap<Int, UnifiedNativeAd>()

    /**
     * This is attached only when a row is created in onCreateViewHolder, so it must be set before
     * the first layout; rows created earlier keep the old listener.
     */
    var itemClickListener: View.OnClickListener? = null

    init {
        this.mActivity = activity
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return when (viewType) {
            0 -> {
                val inflater: LayoutInflater = LayoutInflater.from(parent.context)
                val view: View =
                    inflater.inflate(R.layout.ad_mob_advanced_layout, parent, false)

                AdViewHolder(view)
            }

            else -> {
                val inflater: LayoutInflater = LayoutInflater.from(parent.context)
                val view: View = inflater.inflate(R.layout.folder_list_item, parent, false)

                // The listener sits on the whole row, so any tap on the row reaches it.
                view.setOnClickListener(itemClickListener)

                MyViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // Type 0 rows are expected in AdViewHolder and type 1 rows in MyViewHolder, matching what
        // onCreateViewHolder builds; the casts below depend on this.
        val viewType = getItemViewType(position)

        when (viewType) {

            0 -> {

                // A position with a cached ad shows it in this holder's view; otherwise a new ad
                // request starts, so rebinding before a load completes can issue another request.
                if (adCache.containsKey(position)) {

                    val adHolder: AdViewHolder = holder as AdViewHolder
                    populateUnifiedNativeAddView(adCache[position]!!, adHolder.adView)

                } else {

                    loadAd(position)

                }
            }

            1 -> {

                val vHolder: MyViewHolder = holder as MyViewHolder

                val album: AlbumEntity = data[position]

                // Shows the last path segment as the name, for example
                // "/storage/emulated/0/Vault/Trips" gives "Trips"; a path ending in "/" gives an
                // empty name.
                vHolder.albumName.text = album.mAlbumPath.split("/").last()

                // Locked albums hide their count and show the lock icon; lockView uses safe calls
                // because the row layout may not contain it.
                if(album.mPasswordProtected){

                    vHolder.photoCount.visibility = View.GONE
                    vHolder.lockView?.visibility = View.VISIBLE

                } else{

                    vHolder.photoCount.visibility = View.VISIBLE
                    vHolder.lockView?.visibility = View.GONE
                    // The text is cleared rather than left alone because recycled rows may still
                    // show the count from an earlier album.
                    if (album.mPhotoCountVisible)
                        vHolder.photoCount.text = album.mImageCount.toString()
                    else
                        vHolder.photoCount.text = ""
                }


                // Picks one of three thumbnail sources: the lock drawable for locked albums; a
                // decrypted image for a file path; or the path parsed as a URI when it already
                // names an android.resource or is empty. For unlocked albums mAlbumThumbnailPath
                // must not be null, or the !! throws here.
                GlideApp.with(mActivity)
                    .load(
                        if (album.mPasswordProtected)
                            Uri.parse("android.resource://com.caldaza.vault/drawable/ic_lock_thumbnail")
                        else if (!album.mAlbumThumbnailPath!!.contains(
                                "android.resource") && album.mAlbumThumbnailPath != ""
                        ) {
                            // Decrypts the stored file using the album's mThumbnailV, which must
                            // not be null, and hands the result to Glide.
                            encUtils.decryptImage(
                                File(album.mAlbumThumbnailPath),
                                album.mThumbnailV!!
                            )
                        } else{
                            Uri.parse(album.mAlbumThumbnailPath)
                        }
                    )
                    .override(110, 110)
                    .apply(
                        RequestOptions()
                            .placeholder(R.drawable.ic_lock_thumbnail)
                            .dontTransform())
                    .into(vHolder.albumThumbnail)
            }
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun getItemViewType(position: Int): Int {

        // Reads data directly, so every position must be within the list; true becomes 0 and false
        // becomes 1.
        return when (data[position].mIsAd) {
            true -> 0
            false -> 1
        }
    }

    /**
     * Expects the ad view's asset views to be set and of these widget types, or the casts throw.
     * Missing optional assets are made INVISIBLE rather than GONE, so the layout keeps their
     * space.
     */
    fun populateUnifiedNativeAddView(nativeAd: UnifiedNativeAd,
                                     adView: UnifiedNativeAdView) {
        (adView.headlineView as TextView).text = nativeAd.headline
        (adView.callToActionView as Button).text = nativeAd.callToAction

        // These assets aren't guaranteed to be in every UnifiedNativeAd, so it's important to
        // check before trying to display them.
        if (nativeAd.icon == null) {
            (adView.iconView as ImageView).visibility = View.INVISIBLE
        } else {
            (adView.iconView as ImageView).setImageDrawable(
                nativeAd.icon.drawable)
            (adView.iconView as ImageView).visibility = View.VISIBLE
        }

        if (nativeAd.price == null) {
            (adView.priceView as TextView).visibility = View.INVISIBLE
        } else {
            (adView.priceView as TextView).text = nativeAd.price
            (adView.priceView as TextView).visibility = View.VISIBLE
        }

        if (nativeAd.store == null) {
            (adView.storeView as TextView).visibility = View.INVISIBLE
        } else {
            (adView.storeView as TextView).text = nativeAd.store
            (adView.storeView as TextView).visibility = View.VISIBLE
        }

        if (nativeAd.starRating == null) {
            (adView.starRatingView as RatingBar).visibility = View.INVISIBLE
        } else {
            (adView.starRatingView as RatingBar).rating = nativeAd.starRating.toFloat()
            (adView.starRatingView as RatingBar).visibility = View.VISIBLE
        }

        if (nativeAd.advertiser == null) {
            (adView.advertiserView as TextView).visibility = View.INVISIBLE
        } else {
            (adView.advertiserView as TextView).text = nativeAd.advertiser
            (adView.advertiserView as TextView).visibility = View.VISIBLE
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd)
    }

    /**
     * Loads asynchronously; the callback caches the ad under this position and rebinds that
     * position, whichever holder shows it by then.
     */
    fun loadAd(position: Int) {

        AdLoader.Builder(mActivity, mActivity.getString(R.string.ad_unit_id))
            .forUnifiedNativeAd { unifiedNativeAd ->

                adCache[position] = unifiedNativeAd
                // Rebinding makes onBindViewHolder run again for this position, and this time it
                // finds the ad in adCache and fills the view.
                notifyItemChanged(position)

            }
            .withAdListener(object : AdListener() {

                override fun onAdOpened() {

                    // Records in the shared App state that an ad has opened, then passes the event
                    // on to the base listener.
                    App.currentActivity = "Ad Intent"
                    super.onAdOpened()
                }
            })
            .withNativeAdOptions(NativeAdOptions.Builder()
                .build()).build().loadAd(AdRequest.Builder().build())
    }

    /**
     * Looks up the row's views once when the holder is created, so binding doesn't repeat
     * findViewById; every id except lockView must exist in the layout.
     */
    class MyViewHolder(viewHolder: View) : RecyclerView.ViewHolder(viewHolder){

        var albumName: TextView = viewHolder.findViewById(R.id.albumNameTV)
        var arrowButton: ImageView = viewHolder.findViewById(R.id.arrowButton)
        var photoCount: TextView = viewHolder.findViewById(R.id.nrPhotos)
        var albumThumbnail: ImageView = viewHolder.findViewById(R.id.albumIV)
        var lockView: ImageView? = viewHolder.findViewById(R.id.lockView)
    }
}
