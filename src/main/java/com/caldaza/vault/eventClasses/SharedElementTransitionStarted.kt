package com.caldaza.vault.eventClasses

/**
 * Posted when ImageViewerActivity's shared-element enter transition starts;
 * ImageViewerPagerAdapter hides the current video player.
 */
class SharedElementTransitionStarted
