package com.caldaza.vault.eventClasses

/**
 * Posted by the viewer's ObserverDeleteClickListener when an item is deleted; Album removes the
 * item from its grid.
 */
class ImageDeletedFromViewPagerEvent(var mPosition: Int, var mToRecycleBin: Boolean)
