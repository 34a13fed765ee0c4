package com.caldaza.vault.eventClasses

/**
 * Posted when ImageViewerActivity's shared-element enter transition ends; ImageViewerPagerAdapter
 * starts the current video player.
 */
class SharedElementTransitionEnded
