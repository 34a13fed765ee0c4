package com.caldaza.vault.eventClasses

/**
 * Posted by ImageViewerActivity.freezeEverything (screen pinned); VideoPlayer, GeneralDragger and
 * SuperPhotoViewAttacher turn dragging off.
 */
class DeactivateDragger
