/*
 * Feeds a staggered grid of square photo thumbnails with check marks driven by a Multiselector.
 * Each tile's side is a quarter of the screen width in portrait and a seventh in landscape.
 * setAdapterData must run before the list is shown. It stores the photos and builds one selection
 * state per photo, tied to the RecyclerView's StaggeredGridLayoutManager. Binding reads that state
 * and loads each image through Glide, picking the source from the path and the caller string. Drag
 * gestures call selectRangeChange to select, unselect or flip a span, and getSelectedItems returns
 * the photos whose state is set, in list order.
 */
package com.caldaza.vault.adapters

import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.caldaza.vault.R
import com.caldaza.vault.data_models.PhotoModel
import com.caldaza.vault.glide.GlideApp
import com.caldaza.vault.utils.Encryption
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions

import java.io.File

/**
 * The recyclerView must already have a StaggeredGridLayoutManager, because setAdapterData casts
 * its layout manager to that type. A caller of "GalleryFolderImport" makes non-resource paths load
 * as plain files instead of decrypted thumbnails.
 */
class AlbumImportAdapter(context: Context, caller: String, recyclerView: RecyclerView) : RecyclerView.Adapter<AlbumImportAdapter.AlbumImportViewHolder>() {
    var mContext: Context
    var displayMetrics: DisplayMetrics? = null
    /**
     * Integer division sets the size: a 1080 px wide portrait screen gives 270 px, and a 1920 px
     * wide landscape screen gives 274 px.
     */
    var thumbSize: Int = 0
    var clickLsitener: View.OnClickListener? = null
    var longClickListener: View.OnLongClickListener? = null
    var encUtil: Encryption
    var mCaller: String
    var multiselector: Multiselector? = null
    var inSelectMode = false
    /**
     * Holds the direction of the first range change and keeps it for later flips; nothing in this
     * class clears it.
     */
    var selectionMovingDown: Boolean? = null
    var rv: RecyclerView
    var toolbarManager: Multiselector.ToolbarManager? = null

    init {
        mContext = context
        mCaller = caller
        encUtil = Encryption(context)
        rv = recyclerView
        displayMetrics = mContext.resources.displayMetrics
        calcThumbSize()
    }

    class AlbumImportViewHolder(viewHolder: View) : RecyclerView.ViewHolder(viewHolder) {
        var parentView: ConstraintLayout
        var imageView: ImageView
        var checked: ImageView
        var unchecked: ImageView
        var videoDuration: TextView

        init {
            parentView = viewHolder.findViewById(R.id.parentView)
            imageView = viewHolder.findViewById(R.id.iv)
            checked = viewHolder.findViewById(R.id.imageChecked)
            unchecked = viewHolder.findViewById(R.id.imageUnchecked)
            videoDuration = viewHolder.findViewById(R.id.videoDuration)
        }
    }

    override fun getItemCount(): Int {
        // Throws if called before setAdapterData, since data is still null.
        return data!!.size
    }
    fun calcThumbSize() {
        val orientation: Int = mContext.resources.configuration.orientation
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            thumbSize = (displayMetrics!!.widthPixels) / 4
        } else {
            thumbSize = (displayMetrics!!.widthPixels) / 7
        }
    }


    var data: ArrayList<PhotoModel>? = null
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlbumImportViewHolder {

        val v = LayoutInflater.from(parent.context).inflate(R.layout.photo_image_view, parent, false)
        v.setOnLongClickListener(longClickListener)
        v.setOnClickListener(clickLsitener)
        return AlbumImportViewHolder(v)
    }
    override fun onBindViewHolder(holder: AlbumImportViewHolder, position: Int) {

        holder.imageView.layoutParams.height = thumbSize
        holder.imageView.layoutParams.width = thumbSize

        // Requires setAdapterData to have built the multiselector. A selected tile shows the
        // filled mark. In select mode an unselected tile shows the empty mark. Otherwise neither
        // mark shows.
        if (multiselector!!.isSelected(position)) {
            holder.checked.visibility = View.VISIBLE
            holder.unchecked.visibility = View.INVISIBLE
        }
        else if (multiselector!!.inSelectMode){
            holder.unchecked.visibility = View.VISIBLE
            holder.checked.visibility = View.INVISIBLE
        } else {
            holder.checked.visibility = View.INVISIBLE
            holder.unchecked.visibility = View.INVISIBLE

        }
        data?.get(position)?.settrnName(position)
        // An empty path marks an entry that is not shown: collapse the item to zero size
        if (data?.get(position)?.mPath == "") {
            GlideApp.with(mContext)
                .load(R.drawable.album_thumbnail_3)
                .into(holder.imageView)
            val params = ViewGroup.LayoutParams(0,0)
            holder.itemView.layoutParams = params
        }
        else{
            // Visible tiles get a thumbSize square with a 5 px margin on every side, replacing any
            // zero-size params left by a recycled hidden entry.
            val params = StaggeredGridLayoutManager.LayoutParams(thumbSize, thumbSize)
            params.bottomMargin = 5
            params.topMargin = 5
            params.leftMargin = 5
            params.rightMargin = 5
            holder.itemView.layoutParams = params


            // Resource URIs and gallery files load directly; vault items use their encrypted ".thumb" file
            GlideApp.with(mContext)
                .load(if (data!![position].mPath!!.contains("android.resource")) Uri.parse(data!![position].mPath)
                else if (mCaller.equals("GalleryFolderImport")) File(Uri.parse(data!![position].mPath).path)
                else encUtil.decryptImage(File(data!![position].mPath + ".thumb"), data!![position].mThumbIV!!))
                .thumbnail(0.05f)
                .override(thumbSize, thumbSize)
                .transition(DrawableTransitionOptions.withCrossFade())
                .apply(RequestOptions().placeholder(R.drawable.image_placeholder).dontTransform())
                .into(holder.imageView)

            // Only visible entries get their duration text set.
            holder.videoDuration.text = data!![position].mVideoDuration
        }
    }

    /**
     * Ids equal positions, so an item's id changes whenever items before it are added or removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }


    fun setAdapterData(photos: ArrayList<PhotoModel>) {
        data = photos
        // The selection list is built parallel to photos, so state index i belongs to data[i];
        // calling this again discards all earlier selections.
        multiselector = Multiselector(ArrayList(photos.map {Multiselector.SelectionState()}),
                rv.layoutManager as StaggeredGridLayoutManager)
        multiselector!!.toolbarManager = toolbarManager
        // Select mode starts on, so every unselected tile shows its empty mark from the first
        // bind.
        multiselector!!.inSelectMode = true
    }

    fun setOnLongClickListener(longClickListener: View.OnLongClickListener) {
        this.longClickListener = longClickListener
    }
    fun setClickListener(clickListener: View.OnClickListener) {
        clickLsitener = clickListener
    }

    fun selectRangeChange(start: Int, end: Int, isSelected: Boolean?, movingDown: Boolean?) {
        // A range that runs past either end of the data is ignored entirely; data must already be
        // set.
        if (start >= 0 && end < data!!.size) {
            if (selectionMovingDown == null) {
                selectionMovingDown = movingDown
            }

            if (isSelected == null) {
                // A null isSelected means toggle, and the range is narrowed by one at the anchor
                // side. With start 3 and end 6, moving down passes 4 to 6 and moving up passes 3
                // to 5.
                if (selectionMovingDown!!) {
                    multiselector?.flipSelection(start + 1, end)
                }
                else {
                    multiselector?.flipSelection(start, end - 1)
                }
            } else if (isSelected){
                multiselector?.selectData(start, end)
            }
            else {
                multiselector?.unselectData(start, end)
            }
        }
    }

    fun getSelectedItems(): ArrayList<PhotoModel> {
        val selItems = ArrayList<PhotoModel>()

        // Only indices whose state is exactly true are collected; a null state from the
        // multiselector counts as unselected.
        data!!.forEachIndexed { i, p ->
            if (multiselector?.getElementState(i) == true) {
                selItems.add(p)
            }
        }
        return selItems
    }

}
