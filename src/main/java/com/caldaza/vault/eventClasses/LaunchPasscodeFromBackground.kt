package com.caldaza.vault.eventClasses

/**
 * Posted by LifeCycleListener (on pause and on return from an ad) and by GalleryFolder's face-down
 * sensor; subscribed screens show the passcode fragment.
 */
class LaunchPasscodeFromBackground
