package com.caldaza.vault.eventClasses

/**
 * Posted by ImageViewerActivity.defreezeEverything (screen unpinned); VideoPlayer, GeneralDragger
 * and SuperPhotoViewAttacher turn dragging back on.
 */
class ActivateDragger
