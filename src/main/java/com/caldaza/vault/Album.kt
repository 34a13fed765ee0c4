package com.caldaza.vault

import android.os.Bundle
import android.view.MenuItem
import android.view.MenuItem.OnMenuItemClickListener
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.SharedElementCallback
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import com.caldaza.vault.adapters.AlbumAdapterV2
import com.caldaza.vault.data_models.PhotoModel
import com.caldaza.vault.entities.AlbumEntity
import com.caldaza.vault.entities.PhotoEntity
import com.caldaza.vault.model_views.AlbumViewModel
import com.caldaza.vault.model_views.PhotoViewModel
import com.caldaza.vault.utils.DialogUtls
import com.caldaza.vault.utils.ProgressIndicatorView
import com.github.mmin18.widget.RealtimeBlurView
import java.io.Serializable

/**
 * Screen for one album's photos. It maps shared-element transitions back from the photo viewer and
 * handles the multi-select actions (delete, export, restore).
 */
class Album : AppCompatActivity() {
    var reenterState: Bundle? = null
    var albumElementChange: AlbumElementChange? = null
    var firstSwipe = true
    var swiped = false
    var mStartingPosition = 0
    var mEndingPosition = 0
    var mEnteringPosition = 0
    var photoViewModel: PhotoViewModel? = null
    var albumViewModel: AlbumViewModel? = null
    var allAlbums: ArrayList<AlbumEntity>? = null
    lateinit var photoEntities: ArrayList<PhotoEntity>
    lateinit var viewAdapter: AlbumAdapterV2
    var progInd: ProgressIndicatorView? = null
    var blurFilter: RealtimeBlurView? = null
    private var mIdsForDeletion: ArrayList<Long>? = null
    lateinit var recyclerView: RecyclerView

    var dialogUtils: DialogUtls? = null

    inner class ExitElementCallback1 : SharedElementCallback(), Serializable {
        override fun onMapSharedElements(names: MutableList<String>?, sharedElements: MutableMap<String, View>?) {
            // The callback is rebuilt on every mapping request, so it always reads the current
            // positions and flags.
            albumElementChange = object : AlbumElementChange {
                override fun albumElementChange(deleting: Boolean) {
                    // Returning from the viewer: map the shared element to the current item.
                    if (reenterState != null) {
                        // Positions come from the bundle returned by the viewer. Both must still
                        // be valid indexes into viewAdapter.data.
                        val startingPosition = reenterState!!.getInt("extra_starting_item_position")
                        val currentPosition = reenterState!!.getInt("extra_current_item_position")
                        val trnName = (viewAdapter.data[currentPosition] as PhotoModel).trnName
                        // Locate the ViewHolder for the clicked position.
                        var selectedViewHolder = recyclerView.findViewHolderForAdapterPosition(currentPosition) as AlbumAdapterV2.AlbumViewHolder

                        // Map the first shared element name to the child ImageView.
                        if (selectedViewHolder.imageView != null) {
                            names?.clear()
                            names?.add(trnName)
                            sharedElements?.clear()
                            sharedElements?.put(trnName, selectedViewHolder.imageView!!)
                        }
                        if (selectedViewHolder.imageView is ImageView){
                            (selectedViewHolder.imageView as ImageView).scaleType = ImageView.ScaleType.CENTER_CROP
                        }else{
                            val ver = selectedViewHolder.imageView?.findViewById<ImageView>(R.id.iv)
                            ver?.scaleType = ImageView.ScaleType.CENTER_CROP
                        }

                        // Cleared so this return mapping runs only once. Later mappings fall
                        // through to the swipe branch.
                        reenterState = null
                    }else if (swiped) {
                        // Cleared first. If the target view is off screen, the maps stay empty and
                        // nothing is mapped.
                        names?.clear()
                        sharedElements?.clear()
                        // The viewed item was removed, so both positions move back one. For
                        // example, 4 and 6 become 3 and 5.
                        if(deleting){
                            mStartingPosition--
                            mEndingPosition--
                        }
                        // If the start was the last item and it is now gone, this steps back so
                        // the index stays inside data.
                        if(mStartingPosition == viewAdapter.data.size)
                            mStartingPosition--

                        val trnName = (viewAdapter.data[mEndingPosition] as PhotoModel).trnName
                        val imageView =
                            recyclerView.layoutManager?.findViewByPosition(mEndingPosition)?.findViewById<ImageView>(R.id.iv)
                        val startingImageView =
                            recyclerView.layoutManager?.findViewByPosition(mStartingPosition)?.findViewById<ImageView>(R.id.iv)
                        // On the first swipe away from the entry item, its image gets alpha 1 at
                        // once (duration 0). Later swipes just make it visible again.
                        if(mStartingPosition == mEnteringPosition && firstSwipe) {
                            startingImageView?.animate()?.alpha(1f)?.setDuration(0L)?.start()
                            imageView?.findViewById<ImageView>(R.id.iv)?.scaleType = ImageView.ScaleType.CENTER_CROP
                            firstSwipe = false
                        }else{
                            startingImageView?.visibility = View.VISIBLE
                            startingImageView?.findViewById<ImageView>(R.id.iv)?.scaleType = ImageView.ScaleType.CENTER_CROP
                        }
                        // The target image is hidden so only the transitioning copy is seen while
                        // it animates back.
                        imageView?.visibility = View.INVISIBLE

                        if (imageView != null) {
                            names?.clear()
                            names?.add(trnName)
                            sharedElements?.clear()
                            sharedElements?.put(trnName, imageView)
                        }
                        swiped = false
                    }
                }
            }
            albumElementChange?.albumElementChange()
        }
    }

    fun deletePictures(deletionFromGallery: Boolean) {
        mIdsForDeletion?.clear()
        // Selected indexes point into photoEntities, so that list must stay in the same order as
        // the adapter.
        val indexes = viewAdapter.multiselector!!.selectedIndexes

        for (p in indexes) {
            mIdsForDeletion?.add(photoEntities[p].mId)
        }
        mIdsForDeletion?.let { it -> photoViewModel!!.deletePhotos(it) }
    }

    inner class CreateMenuForAlbums3 : OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem?): Boolean {
            fun exportItems() {
                OutOperationAsyncTask(OutOperation.EXPORT).execute()
            }
            // Export writes decrypted copies, so it runs only after the user confirms.
            dialogUtils?.displayConfirmationDialog(
                title = "Export items",
                message = "Items will be exported to the media gallery decrypted. Continue?",
                removeActions = false,
                ::exportItems
            )
            return true
        }
    }

    inner class CreateMenuForAlbums1 : OnMenuItemClickListener {
        override fun onMenuItemClick(item: MenuItem?): Boolean {
            // The animator is set before deleting so removed items animate out.
            recyclerView.itemAnimator = DefaultItemAnimator()
            fun deleteItems() {
                deletePictures(deletionFromGallery = true)
            }
            dialogUtils?.displayConfirmationDialog(
                title = "Delete photos",
                message = "Do you want to delete the selected photos?",
                removeActions = false,
                ::deleteItems
            )
            return true
        }
    }
        inner class CreateMenuForRecycleBin1 : OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                fun deleteItems(){
                    deletePictures(deletionFromGallery = false)
                }
                dialogUtils?.displayConfirmationDialog(
                    title = "Delete photos",
                    message = "Do you want to permanently delete the selected photos?",
                    removeActions = false,
                    ::deleteItems)
                return true
            }
        }
        inner class CreateMenuForRecycleBin2 : OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                fun restoreItems(){
                    val indexes = viewAdapter.multiselector?.selectedIndexes
                    // Entities are collected before deleteSelectedItems, because that call removes
                    // the selected rows.
                    val itemsForRestore = arrayListOf<Any>()
                    for (i in 0 until indexes!!.size) {
                        itemsForRestore.add(photoEntities[indexes[i]])
                    }
                    viewAdapter.deleteSelectedItems()
                    val idAndRestoredCountMap = photoViewModel?.restoreFromRecycleBin(itemsForRestore)
                    for (a in allAlbums.orEmpty()){
                        if (idAndRestoredCountMap?.containsKey(a.id)!!) {
                            // Adds the restored count for each album. For example, an album with 5
                            // images and 3 restored becomes 8. reorderAlbums then receives the
                            // updated album.
                            a.mImageCount += idAndRestoredCountMap!![a.id]!!
                            albumViewModel?.reorderAlbums(arrayListOf(a))
                        }
                    }
                }
                dialogUtils?.displayConfirmationDialog(
                    title = "Restore photos",
                    message = "Do you want to restore the selected photos?",
                    removeActions = false,
                    ::restoreItems)
                return true
            }
        }

    enum class OutOperation {
        COPY, MOVE, EXPORT, UNHIDE
    }
    inner class DismissOnClick: View.OnClickListener{
        override fun onClick(v: View?) {
            // Runs on the UI thread because it changes views. The selection is cleared before its
            // UI, and then the blur and progress overlay are hidden.
            runOnUiThread {
                viewAdapter.multiselector?.clearSelection()
                viewAdapter.multiselector?.clearSelectionUi()
                blurFilter?.visibility = View.GONE
                progInd?.visibility = View.GONE
                progInd?.clearState()
            }
        }
    }
}
