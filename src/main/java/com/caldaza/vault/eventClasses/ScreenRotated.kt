package com.caldaza.vault.eventClasses

/**
 * Posted by ImageViewerActivity.onConfigurationChanged; VideoPlayer and SuperPhotoViewAttacher
 * refresh their screen size.
 */
class ScreenRotated
