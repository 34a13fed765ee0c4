package com.caldaza.vault.eventClasses

/**
 * Event sent by MainActivity after the onResume method is complete
 */
class AlbumsActivityEnterEvent
