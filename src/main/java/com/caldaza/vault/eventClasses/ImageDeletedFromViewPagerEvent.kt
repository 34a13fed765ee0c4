package com.caldaza.vault.eventClasses

/**
 * Event passed to ImageViewerActivity to remove image from dataset upon delete tap by user
 */
class ImageDeletedFromViewPagerEvent(var mPosition: Int, var mToRecycleBin: Boolean)
