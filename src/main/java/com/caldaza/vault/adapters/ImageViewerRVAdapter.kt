/*
 * Shows a list of images given as path strings, loading each one with Glide into a single photo
 * view. setAdapterData stores the list, getItemCount reads its size, and onBindViewHolder loads
 * the path at each position. Each request asks for a square image half the screen width on a side.
 */
package com.caldaza.vault.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.caldaza.vault.R
import com.caldaza.vault.glide.GlideApp
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions

class ImageViewerRVAdapter(context: Context) :
    RecyclerView.Adapter<ImageViewerRVAdapter.ImageViewHolder>() {

    var mContext: Context = context
    /**
     * Set only through setAdapterData; because the property is lateinit, getItemCount throws until
     * it has been assigned.
     */
    lateinit var mImagePAths: ArrayList<String>

    class ImageViewHolder(viewHolder: View) :
        RecyclerView.ViewHolder(viewHolder) {
        var imageView: ImageView? = viewHolder.findViewById(R.id.photoView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {

        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.holder, parent, false)
        return ImageViewHolder(view)
    }

    override fun getItemCount(): Int {
        return mImagePAths.size
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        // The requested size comes from the current screen width, so a 1080 px wide display asks
        // for 540x540 images.
        val displayMetrics = mContext.resources.displayMetrics
        GlideApp.with(mContext)
            .load(mImagePAths[position])
            .transition(DrawableTransitionOptions.withCrossFade())
            .apply(
                RequestOptions()
                    .apply(
                        RequestOptions().override(
                            displayMetrics.widthPixels / 2,
                            displayMetrics.widthPixels / 2
                        )
                    )
                    .dontTransform()
            )
            .into(holder.imageView!!)
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list change what
     * positions and counts refer to.
     */
    fun setAdapterData(imagePaths: ArrayList<String>) {
        mImagePAths = imagePaths
    }

}
