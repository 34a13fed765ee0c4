package com.caldaza.vault.eventClasses

/**
 * Handles ImageViewer background change on image click
 */
class ImageClickedEvent
