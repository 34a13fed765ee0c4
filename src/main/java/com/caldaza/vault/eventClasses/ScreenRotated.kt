package com.caldaza.vault.eventClasses

/**
 * EventBus passes this to updateMediaViewer()
 */
class ScreenRotated
