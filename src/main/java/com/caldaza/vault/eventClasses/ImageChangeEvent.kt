package com.caldaza.vault.eventClasses

/**
 * Handles ImageViewer Page change for View Controller
 */
class ImageChangeEvent(var mStartPosition: Int, var mEndPosition: Int)
