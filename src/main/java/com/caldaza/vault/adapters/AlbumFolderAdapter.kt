/*
 * Shows album rows mixed with native ad rows in a RecyclerView, with a search filter over the
 * albums. Each entry in data is flagged as an ad or an album. getItemViewType turns that flag into
 * a view type, onCreateViewHolder inflates the matching layout, and onBindViewHolder either fills
 * an album row or shows a cached ad, calling loadAd when none is cached yet. data is the list on
 * screen and fullData the unfiltered list the filter searches. setData sets both, while the move
 * overload and swapItems change only data.
 */
package com.caldaza.vault.adapters

import android.app.Activity
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Filter
import android.widget.Filterable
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
import java.util.Collections

class AlbumFolderAdapter(activity: Activity, rv: RecyclerView) : RecyclerView.Adapter<RecyclerView.ViewHolder>(),
    Filterable {

    var mActivity: Activity  = activity
    /**
     * View type for ad rows. It must stay different from ALBUM_ITEM, since both are matched in the
     * same when blocks.
     */
    var AD_ITEM = 0
        private set
    /**
     * Decrypts thumbnails for albums whose thumbnail path is a stored file rather than a resource
     * Uri.
     */
    var encUtils = Encryption(activity.baseContext)
    var data: ArrayList<AlbumEntity> = ArrayList()
    /**
     * Unfiltered list that performFiltering searches. setData stores a copy, so later changes to
     * the caller's list do not reach it.
     */
    var fullData: ArrayList<AlbumEntity> = ArrayList()
    var recyclerView: RecyclerView
    val ALBUM_ITEM = 1
    /**
     * Loaded ads keyed by adapter position, written by loadAd's callback and read on bind.
     */
    var adCache = HashMap<Int, UnifiedNativeAd>()
    /**
     * Read only when an album holder is created, so it must be set before the first rows are laid
     * out. Holders made earlier keep a null listener.
     */
    var itemClickListener: View.OnClickListener? = null

    init {
        recyclerView = rv
    }

    /**
     * Picks one notification from the size change alone, so each call must differ from the current
     * list by at most one item at position; position -1 (not known) redraws the whole list. fullData
     * gets its own copy of the list.
     */
    fun setData(dataset: ArrayList<AlbumEntity>, position: Int, fullDataset: ArrayList<AlbumEntity>) {
        if (position == -1) {
            data = dataset
            notifyDataSetChanged()
        } else if (data.size < dataset.size) {
            data = dataset
            notifyItemInserted(position)
        } else if (data.size > dataset.size) {
            data = dataset
            notifyItemRemoved(position)
        } else {
            data = dataset
            notifyItemChanged(position)
        }
        fullData = ArrayList(fullDataset)

    }
    /**
     * Replaces data and animates a single move without touching fullData. The given list must
     * already hold the item at toPosition.
     */
    fun setData(dataset: ArrayList<AlbumEntity>, fromPosition: Int, toPosition: Int) {
        data = dataset
        notifyItemMoved(fromPosition, toPosition)
    }

    // View type 0 is a native ad, any other type is an album
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            AD_ITEM -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.ad_mob_advanced_layout, parent, false)

                return AdViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.folder_list_item, parent, false)
                view.setOnClickListener(itemClickListener)
                MyViewHolder(view)
            }
        }
    }
    /**
     * The count includes ad rows, since ads are entries of data flagged by mIsAd.
     */
    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            AD_ITEM -> {
                // Ads are cached by adapter position, and only once loaded, so a bind before the
                // first load finishes starts another request. A cached ad fills this holder's view.
                if (!adCache.containsKey(position)) {
                    loadAd(position)
                } else {
                    populateUnifiedNativeAddView(adCache[position]!!, (holder as AdViewHolder).adView)
                }
            }
            ALBUM_ITEM -> {
                val myViewHolder = holder as MyViewHolder

                val albumItem: AlbumEntity = data[position]
                // The row title is the last path segment. For example, "a/b/Trips" shows "Trips",
                // and a path ending in "/" shows an empty name.
                myViewHolder.albumName.text = albumItem.mAlbumPath.split("/" ).last()

                // Protected albums hide the count and show the lock icon. lockView is optional, so
                // the ?. calls skip it when the layout has no such view.
                if(albumItem.mPasswordProtected){
                    myViewHolder.photoCount.visibility = View.GONE
                    myViewHolder.lockView?.visibility = View.VISIBLE
                }else {
                    myViewHolder.photoCount.visibility = View.VISIBLE
                    myViewHolder.lockView?.visibility = View.GONE
                    // When the count is hidden, the text is cleared rather than the view, so the
                    // row keeps its layout.
                    if (albumItem.mPhotoCountVisible){
                        myViewHolder.photoCount.text = albumItem.mImageCount.toString()
                    }else
                        myViewHolder.photoCount.text = ""
                }

                // The thumbnail source is checked in order: a lock image for protected albums, the
                // empty-album drawable when the count is zero or less, a decrypted image when the
                // thumbnail path is non-empty and not a resource Uri, and otherwise the path
                // parsed as a Uri. The decrypt branch needs non-null mAlbumThumbnailPath and
                // mThumbnailV. Images are requested at 110×110 and shown without a transform.
                GlideApp.with(mActivity)
                        .load(

                            if (albumItem.mPasswordProtected) {
                                Uri.parse("android.resource://com.caldaza.vault/drawable/ic_lock_black_30dp")
                            }else if(albumItem.mImageCount <=0 ){
                                R.drawable.ic_empty_album_thumbnail
                            }else if (!albumItem.mAlbumThumbnailPath!!.contains("android.resource") && albumItem.mAlbumThumbnailPath != "")
                                encUtils.decryptImage(File(albumItem.mAlbumThumbnailPath),albumItem.mThumbnailV!!)
                            else
                                Uri.parse(albumItem.mAlbumThumbnailPath)
                        )
                        .override(110,110)
                        .apply(RequestOptions()
                            .placeholder(R.drawable.ic_lock_thumbnail)
                            .dontTransform()
                        )
                        .into(myViewHolder.albumThumbnail)
            }
        }
    }
    fun loadAd(position: Int) {
        val adLoader = AdLoader.Builder(
            mActivity,
            mActivity.getString(R.string.ad_unit_id)
        )
            .forUnifiedNativeAd { unifiedNativeAd ->
                // Cached and rebound: the position may be shown by another holder by now.
                adCache[position] = unifiedNativeAd
                notifyItemChanged(position)
            }
            .withAdListener(object : AdListener() {
                override fun onAdOpened() {
                    // Records in the shared App.currentActivity field that an ad was opened, then
                    // lets the base listener run.
                    App.currentActivity = "Ad Intent"
                    super.onAdOpened()
                }
            })
            .withNativeAdOptions(NativeAdOptions.Builder().build())
            .build()
        // Loading is asynchronous. The position is only cached and redrawn when
        // forUnifiedNativeAd's callback fires.
        adLoader.loadAd(AdRequest.Builder().build())
    }

    /**
     * Fills the holder's ad view from the loaded ad. Each optional asset (icon, price, store,
     * rating, advertiser) is shown when present and made INVISIBLE when null, so the view keeps
     * its space. Each cast assumes the ad layout registered that view with the matching type.
     */
    fun populateUnifiedNativeAddView(
        nativeAd: UnifiedNativeAd,
        adView: UnifiedNativeAdView
    ) {
        (adView.headlineView as TextView).text = nativeAd.headline
        (adView.callToActionView as Button).text = nativeAd.callToAction

        val icon = nativeAd.icon
        if (icon == null) {
            (adView.iconView as ImageView).visibility = View.INVISIBLE
        } else {
            (adView.iconView as ImageView).setImageDrawable(icon.drawable)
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

    fun swapItems(fromPosition: Int, toPosition: Int){
        // The order numbers are exchanged before the list swap so they follow the positions. For
        // example, if row 2 has order 5 and row 3 has order 7, then after the swap row 2 holds the
        // moved item with order 5 and row 3 the other with 7. Order numbers therefore stay in row
        // order.
        val fOrderNo = data[fromPosition].mOrderNo
        data[fromPosition].mOrderNo = data[toPosition].mOrderNo
        data[toPosition].mOrderNo = fOrderNo
        Collections.swap(data,fromPosition, toPosition)
        notifyItemMoved(fromPosition, toPosition)
    }
    override fun getFilter(): Filter {
        return object : Filter(){
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val filteredList = ArrayList<AlbumEntity>()
                val filterResults = FilterResults()
                // An empty query restores the full list; otherwise matches are taken from the full
                // list, so a shorter query finds again what a longer one hid.
                if (constraint.isNullOrEmpty()){
                    filterResults.values = fullData
                }else{
                    // The match is a case-insensitive substring test on the same last path segment
                    // shown as the title. For example, path "x/Holiday" matches query "DAY".
                    filteredList.addAll(fullData.filter { it.mAlbumPath.split("/").last().toLowerCase().contains(constraint.toString().toLowerCase())})
                    filterResults.values = filteredList
                }

                return filterResults
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                // The results are copied into a new list, so data never shares a list object with
                // fullData even when the empty query returns fullData itself. A later swapItems
                // then leaves fullData's order alone.
                data = ArrayList(results?.values as List<AlbumEntity>)
                notifyDataSetChanged()
            }
        }
    }

    class MyViewHolder(viewHolder: View) : RecyclerView.ViewHolder(viewHolder) {
        var albumName: TextView = viewHolder.findViewById(R.id.albumNameTV)
        var arrowButton: ImageView = viewHolder.findViewById(R.id.arrowButton)
        var photoCount: TextView = viewHolder.findViewById(R.id.nrPhotos)
        var albumThumbnail: ImageView = viewHolder.findViewById(R.id.albumIV)
        /**
         * Nullable because findViewById returns null when the inflated layout has no lockView.
         */
        var lockView: ImageView? = viewHolder.findViewById(R.id.lockView)
    }

    override fun getItemViewType(position: Int): Int {

        // Looks up data directly, so position must be within the current list.
        return if (data[position].mIsAd) {
            AD_ITEM
        } else
            ALBUM_ITEM
    }

}
