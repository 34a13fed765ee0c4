package com.caldaza.vault.eventClasses

/**
 * Event to rotate recyclerview in GalleryFragment when the user rotates an image in ImageViewer and
 * exits via swipe to dismiss
 */
class ImageViewerRotatedEvent
