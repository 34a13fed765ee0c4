/*
 * Shows a flat list that mixes album rows and text divider rows. buildMergedData turns an album
 * list into MergedDataEntry items, and each item's viewType (0 for an album, 1 for a divider)
 * drives three things. getItemViewType reports it, onCreateViewHolder uses it to choose the layout
 * and holder, and onBindViewHolder uses it to choose what to fill in. itemClickListener is
 * attached when a holder is created, so it has to be assigned before the list creates its rows.
 */
package com.caldaza.vault.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.caldaza.vault.R
import com.caldaza.vault.entities.AlbumEntity
import com.caldaza.vault.glide.GlideApp
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions

class GalleryFolderImportAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var mContext: Context = context
    /**
     * Positions in this list are the adapter positions, and each entry's viewType is what
     * getItemViewType returns for that position.
     */
    var items = ArrayList<MergedDataEntry>()
    /**
     * Only album rows get this listener, and it is read once in onCreateViewHolder, so rows
     * created before it is assigned keep a null listener.
     */
    var itemClickListener: View.OnClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Type 0 comes from entries with an album and gets the album layout; any other type gets
        // the divider layout.
        return if (viewType == 0) {
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.folder_list_item, parent, false)
            view.setOnClickListener(this@GalleryFolderImportAdapter.itemClickListener)
            ListItemViewHolder(view)
        } else {
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.folder_devider_item, parent, false)
            ListDeviderViewHolder(view)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            0 -> {
                val mergedDataEntry = items[position]
                val albumHolder = holder as ListItemViewHolder
                // The name is the last path segment, so "/storage/DCIM/Camera" shows "Camera", and
                // a path ending in "/" shows an empty name.
                albumHolder.albumName.text =
                    mergedDataEntry.albumListItem?.mAlbumPath?.split("/")?.last()
                // The text is cleared when the count is hidden, so a recycled row does not keep a
                // count from an earlier album.
                if (mergedDataEntry.albumListItem?.mPhotoCountVisible!!
                ) {
                    albumHolder.photoCount.text = mergedDataEntry.albumListItem?.mImageCount.toString()
                } else albumHolder.photoCount.text = ""

                // Glide first shows a 5% thumbnail and then the full image requested at 50x50 px,
                // with a placeholder while loading, a cross-fade in and no transformation applied.
                GlideApp.with(mContext)
                    .load(mergedDataEntry.albumListItem?.mAlbumThumbnailPath)
                    .thumbnail(0.05f)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .override(50, 50)
                    .apply(
                        RequestOptions()
                            .placeholder(R.drawable.image_placeholder)
                            .dontTransform()
                    )
                    .into(albumHolder.albumThumbnail)
            }
            1 -> {
                val mergedDataEntry = items[position]
                val dividerHolder = holder as ListDeviderViewHolder
                dividerHolder.deviderName.text =
                    mergedDataEntry.deviderListItem!!
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].viewType
    }

    /**
     * When both arguments are given, the album decides the type, so the entry becomes type 0 and
     * its divider text is never shown.
     */
    inner class MergedDataEntry(album: AlbumEntity?, deviderName: String?) {
        var albumListItem: AlbumEntity? = null
        var deviderListItem: String? = null
        var viewType: Int = 0

        init {
            albumListItem = album
            deviderListItem = deviderName
            viewType = if (album != null) 0 else 1
        }

    }

    inner class ListItemViewHolder(viewHolder: View) : RecyclerView.ViewHolder(viewHolder) {
        var albumName: TextView = viewHolder.findViewById(R.id.albumNameTV)
        var photoCount: TextView = viewHolder.findViewById<TextView>(R.id.nrPhotos)
        var albumThumbnail: ImageView = viewHolder.findViewById(R.id.albumIV)
        var arrowButton: ImageView = viewHolder.findViewById(R.id.arrowButton)
    }

    inner class ListDeviderViewHolder(viewHolder: View) : RecyclerView.ViewHolder(viewHolder) {
        var deviderName: TextView = viewHolder.findViewById(R.id.deviderName)
    }

    /**
     * Expects at least one album and appends to items without clearing them; for example, [A, B,
     * C] becomes A, "My albums", B, C, and [A] becomes A followed by the divider.
     */
    fun buildMergedData(
        albums: ArrayList<AlbumEntity>
    ) {
        items.add(MergedDataEntry(albums.get(0), null))
        items.add(MergedDataEntry(null, "My albums"))
        items.addAll(
            albums.subList(1, albums.size).map { MergedDataEntry(it, null) }
        )

    }

}
