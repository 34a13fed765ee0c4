package com.caldaza.vault.eventClasses

/**
 * Stands for entering the albums screen. Not posted or received anywhere.
 */
class AlbumsActivityEnterEvent
