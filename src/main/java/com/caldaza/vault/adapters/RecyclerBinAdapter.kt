/*
 * Gives a RecyclerView a list of PhotoModel items and reports the list's size as its item count.
 */
package com.caldaza.vault.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.caldaza.vault.data_models.PhotoModel

class RecyclerBinAdapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * getItemCount reads this list's current size, and changing the list does not notify the view.
     */
    var recycledItems = arrayListOf<PhotoModel>()


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        TODO("not implemented")
    }

    override fun getItemCount(): Int {
        return recycledItems.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    }
}
