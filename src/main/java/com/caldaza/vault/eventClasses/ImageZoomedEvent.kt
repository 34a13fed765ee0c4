package com.caldaza.vault.eventClasses

/**
 * Handles disabling horizontal scroll in the RecyclerView of ImageViewer
 */
class ImageZoomedEvent(private val mIsZoomedEvent: Boolean) {
    /**
     * Returns the zoom state given at construction, since the field is private.
     */
    fun getIsZoomed() : Boolean {
        return mIsZoomedEvent
    }
}
