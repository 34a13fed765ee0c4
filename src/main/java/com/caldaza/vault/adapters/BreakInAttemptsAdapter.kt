/*
 * Shows break-in attempt records as a grid of square pictures with their capture times, decrypting
 * each picture for display, and tracks selection through a Multiselector built in setBiaData.
 * setBiaData must run before any binding, because onBindViewHolder and deleteSelectedItems throw
 * when no Multiselector exists, and toolbarManager must be assigned before setBiaData runs. Stored
 * click and long-click listeners are attached to each item view as it is created, and the host
 * drives range selection through selectRangeChange. Selected items can be removed in contiguous
 * blocks with animated notifications, or decrypted into side copies whose file Uris are returned.
 */
package com.caldaza.vault.adapters

import android.content.Context
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.caldaza.vault.R
import com.caldaza.vault.data_models.BreakInAttemptModel
import com.caldaza.vault.glide.GlideApp
import com.caldaza.vault.utils.Encryption
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.RequestOptions

import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

class BreakInAttemptsAdapter(recyclerView: RecyclerView,
                             context: Context,
                             decrypt: Boolean = true):
        RecyclerView.Adapter<BreakInAttemptsAdapter.BIAViewHolder>(){

    /**
     * Read only in onCreateViewHolder, so a listener assigned after holders exist reaches only
     * views inflated later.
     */
    var longClickListener: View.OnLongClickListener? = null
    var clickListener: View.OnClickListener? = null
    var data = ArrayList<BreakInAttemptModel>()
    var biaRV: RecyclerView = recyclerView
    var displayMetrics: DisplayMetrics?
    var mDecrypt = decrypt
    /**
     * Lateinit: reading it in setBiaData before assignment throws
     * UninitializedPropertyAccessException.
     */
    lateinit var toolbarManager: Multiselector.ToolbarManager
    var selectionMovingDown: Boolean? = null

    var multiselector: Multiselector? = null
    var inSelectMode = false
    /**
     * True only while deleteSelectedItems walks and removes blocks; it is reset before the
     * deferred selection clearing runs.
     */
    var isDeleting = false

    /**
     * Both display decryption in onBindViewHolder and the side copies in getSelectedItemsFilePaths
     * use this instance.
     */
    var encUtil: Encryption = Encryption(context)

    init {
        displayMetrics = context.resources.displayMetrics
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BIAViewHolder {
        val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.break_in_attempt_item, parent, false)
        itemView.setOnLongClickListener(longClickListener)
        itemView.setOnClickListener(clickListener)
        return BIAViewHolder(itemView)
    }


    inner class BIAViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var image: ImageView = view.findViewById(R.id.breakInPicture)
        var date: TextView = view.findViewById(R.id.breakInDate)
        var checked: ImageView = view.findViewById(R.id.imageChecked)
        var unchecked: ImageView = view.findViewById(R.id.imageUnchecked)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onBindViewHolder(holder: BIAViewHolder, position: Int) {

        // timeCreated is taken as milliseconds since the epoch by Date(Long); a null value aborts
        // the bind with an exception.
        val timeCreated = data[position].timeCreated

        val netDate: Date
        if (timeCreated != null) {
            netDate = Date(timeCreated)
        }else {
            throw NullPointerException()
        }

        // A new formatter is built on each bind, using the device's default locale and time zone.
        val sdf = SimpleDateFormat("yyyy.MM.dd HH:mm")

        // Throws when setBiaData has not yet created the Multiselector.
        val isItemSelected = multiselector?.isSelected(position)
                ?: throw NullPointerException()

        // Selected items show the check mark, unselected items show the empty box only in select
        // mode, and both marks are hidden outside select mode.
        if (isItemSelected){
            holder.checked.visibility = View.VISIBLE
            holder.unchecked.visibility = View.INVISIBLE
        }else {
            val isInSelectMode = multiselector?.inSelectMode
                    ?: throw NullPointerException()

            if (isInSelectMode) {
                holder.unchecked.visibility = View.VISIBLE
                holder.checked.visibility = View.INVISIBLE
            } else {
                holder.checked.visibility = View.INVISIBLE
                holder.unchecked.visibility = View.INVISIBLE
            }
        }

        holder.date.text = sdf.format(netDate)

        // Two columns fill the screen width, so each picture is a square of half of it; with
        // widthPixels 1080 each side is 540 pixels.
        val imgWidth = displayMetrics!!.widthPixels / 2
        holder.image.layoutParams.height = imgWidth
        holder.image.layoutParams.width = imgWidth

        // When mDecrypt is false no image is loaded here, so the view keeps whatever it last held.
        if (mDecrypt){
            GlideApp.with(holder.itemView.context)
                    .load(encUtil.decryptImage(File(data[position].imagePath),
                            data[position].initV))
                    .thumbnail(0.05f)
                    .override(imgWidth, imgWidth)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .apply(RequestOptions()
                            .placeholder(R.drawable.image_placeholder)
                            .dontTransform())
                    .into(holder.image)
        }

        holder.image.scaleType = ImageView.ScaleType.CENTER_CROP
    }

    fun setBiaData(attemptItems: ArrayList<BreakInAttemptModel>){
        // The list is kept by reference, so later removals in deleteSelectedItems also change the
        // caller's list.
        data = attemptItems
        // One fresh SelectionState per item, so every earlier selection is dropped whenever data
        // is replaced.
        val selectionStateList = ArrayList<Multiselector.SelectionState>(data.size)
        for (i in attemptItems){
            selectionStateList.add(Multiselector.SelectionState())
        }
        multiselector = Multiselector(selectionStateList,
                biaRV.layoutManager as StaggeredGridLayoutManager)
        multiselector?.toolbarManager = toolbarManager
        notifyDataSetChanged()
    }

    fun setOnLongClickListener(longClickListener: View.OnLongClickListener) {
        this.longClickListener = longClickListener
    }

    fun setOnClickListener(clickListener: View.OnClickListener){
        this.clickListener = clickListener
    }

    fun selectRangeChange(startPosition: Int,
                          endPosition: Int,
                          shouldSelect: Boolean?,
                          movingDown: Boolean?){
        // Calls with a negative start or an end past the last index are ignored entirely.
        if (startPosition >= 0 && endPosition < data.size) {
            // Each call brings its own direction, so a drag back past its start item or a later
            // drag the other way skips the right end.
            selectionMovingDown = movingDown
            // A null shouldSelect flips states and leaves out one end: start 3 and end 6 pass 4 to
            // 6 when moving down, and 3 to 5 otherwise.
            if (shouldSelect == null) {
                if (selectionMovingDown!!) {
                    multiselector?.flipSelection(startPosition + 1, endPosition)
                } else {
                    multiselector?.flipSelection(startPosition, endPosition - 1)
                }
            } else {
                if (shouldSelect
                ) multiselector?.selectData(startPosition, endPosition) else multiselector?.unselectData(
                    startPosition,
                    endPosition
                )
            }
        }
    }

    fun deleteSelectedItems() {
        val mListItemsToGroup = ArrayList<ArrayList<BreakInAttemptModel>>()
        var selectedItems = ArrayList<BreakInAttemptModel>()
        var itemIndex = 0
        var inBlock = false
        isDeleting = true
        // splits up list into blocks of original list that are
        // contiguous
        for (item in data) {
            // determines if item is first selected in block or one at the end of a block
            if ((multiselector?.getElementState(itemIndex)
                    ?: throw NullPointerException()) &&
                !inBlock
            ) {
                selectedItems.add(item) // if first item in any block
                inBlock = true
            } else if ((multiselector?.getElementState(itemIndex)
                    ?: throw NullPointerException()) &&
                inBlock
            ) {
                selectedItems.add(item)
                // if later item in any block
            } else if (!(multiselector?.getElementState(itemIndex)
                    ?: throw NullPointerException()) &&
                inBlock
            ) { // if first unselected item after a group of selected ones
                inBlock = false
                mListItemsToGroup.add(selectedItems)
                selectedItems = ArrayList()
            }
            itemIndex++
        }
        // Picks up a block that runs to the end of the list, which no unselected item closed.
        if (selectedItems.size != 0) mListItemsToGroup.add(selectedItems)
        for (itemsToDelete in mListItemsToGroup) {
            // Positions are looked up after earlier blocks were removed, so they match the
            // adapter's current state. With states F,T,T,F,T the first block gives a range of 2 at
            // index 1, and the last item then sits at index 2.
            val startFrom = data.indexOf(itemsToDelete[0])
            val endAt = data.indexOf(itemsToDelete[itemsToDelete.size - 1])
            // Removal and indexOf compare items by equals, so the models' equality decides which
            // entries match.
            data.removeAll(itemsToDelete)
            if (startFrom != endAt) {
                notifyItemRangeRemoved(startFrom, endAt + 1 - startFrom)
            } else {
                notifyItemRemoved(startFrom)
            }
        }
        isDeleting = false

        // clears the selection once the removal animations have finished
        biaRV.postOnAnimation {
            biaRV.itemAnimator?.isRunning {
                multiselector?.clearSelection()
            }
        }
    }

    fun getSelectedItemsFilePaths(): ArrayList<String> {
        var selectedItems = ArrayList<BreakInAttemptModel>()
        var itemIndex = 0

        for (item in data){
            // Comparing with true makes a missing Multiselector yield an empty list instead of
            // throwing.
            if (multiselector?.getElementState(itemIndex) == true){
                selectedItems.add(item)
            }
            itemIndex++
        }
        // Each selected picture is decrypted into a "_dcr.jpg" copy beside it; the copies' file Uris are
        // returned.
        val selectedItemsFiles = ArrayList<String>()
        for (item in selectedItems) {
            // The copy is written next to the encrypted file, and a copy already there from an
            // earlier call is overwritten.
            val copy = File(item.imagePath + "_dcr.jpg")
            encUtil.decryptImage(File(item.imagePath), item.initV, copy)
            selectedItemsFiles.add("file://" + copy.path)
        }
        return selectedItemsFiles
    }

    /**
     * Every method has an empty default body, so implementers override only the callbacks they
     * need.
     */
    interface ToolbarManager {
        fun setToolbarInNormalMode() {}
        fun setToolbarInSelectMode() {}
        fun updateNumberOfItemsSelected(numberSelected: Int) {}
    }

}
