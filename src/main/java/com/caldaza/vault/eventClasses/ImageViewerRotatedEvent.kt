package com.caldaza.vault.eventClasses

/**
 * Not posted anywhere; ImageViewerActivity's subscriber passes the current position to its
 * ViewerImageChanged listener.
 */
class ImageViewerRotatedEvent
