package com.caldaza.vault.eventClasses

/**
 * Stands for an image's zoom state changing. Not posted or received anywhere.
 */
class ImageZoomedEvent(private val mIsZoomedEvent: Boolean) {
    /**
     * Returns the zoom state given at construction, since the field is private.
     */
    fun getIsZoomed() : Boolean {
        return mIsZoomedEvent
    }
}
