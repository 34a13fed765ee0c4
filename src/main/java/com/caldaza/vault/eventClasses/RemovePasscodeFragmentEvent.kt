package com.caldaza.vault.eventClasses

/**
 * Fired upon launch of ImageViewerActivity from the camera viewer to ensure the passcode fragment
 * stops being visible to the user
 */
class RemovePasscodeFragmentEvent
