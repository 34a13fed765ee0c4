/*
 * Keeps the image viewer in step with ViewPager selections. onPageSelected destroys the players
 * three pages either side of the old position and makes the new page current. It disables the
 * buttons on an empty path, enables them otherwise, and syncs shared elements while syncSharedView
 * is true. It then pauses the previous page's player, moves startingPosition to the new page and
 * shows that page's player, running supportVideoTransition for "mp4" paths.
 */
package com.caldaza.vault

import androidx.viewpager.widget.ViewPager

import kotlin.math.abs

internal class ObserverPageChangeListener(private val observer: PhotoListObserver): ViewPager.OnPageChangeListener {
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        if (observer.activity.intAd != null && observer.activity.adSwipeCounter >= 15) {
            observer.activity.intAd?.isLoaded!!
        }
    }

    override fun onPageSelected(position: Int) {
        // A selection more than one page away, e.g. from 2 to 5, tells the pager to show page 2
        // again.
        if (abs(position - observer.activity.currentPosition) > 1) {
            observer.activity.viewPager.currentItem = observer.activity.currentPosition
            observer.activity.viewPagerAdapter.currentPosition = observer.activity.currentPosition
        }

        observer.activity.viewPager.background.alpha = 255
        observer.activity.swiped = true
        val previousPlayer = observer.activity.viewPagerAdapter.items[observer.activity.currentPosition - 3]
        previousPlayer?.destroyPlayer()
        val nextPlayer = observer.activity.viewPagerAdapter.items[observer.activity.currentPosition + 3]
        nextPlayer?.destroyPlayer()
        observer.activity.currentPosition = position
        if (observer.activity.mImagePaths[observer.activity.currentPosition].mPath == "") {
            observer.activity.disableButtons()
        } else {
            observer.activity.enableButtons()
        }
        observer.activity.viewPagerAdapter.currentPosition = position
        if (observer.activity.syncSharedView) {
            observer.activity.syncSharedElements(observer.activity.startingPosition, observer.activity.currentPosition)
        }
        observer.activity.deleting = false
        val startPlayer = observer.activity.viewPagerAdapter.items[observer.activity.startingPosition]
        startPlayer?.pauseVideo()
        // From here startingPosition names the new page, so the next selection pauses this page's
        // player.
        observer.activity.startingPosition = observer.activity.currentPosition
        if (observer.activity.mImagePaths[observer.activity.startingPosition].mPath.contains("mp4")) {
            observer.activity.supportVideoTransition()
        }
        val currentPlayer = observer.activity.viewPagerAdapter.items[observer.activity.startingPosition]
        currentPlayer?.showPlayer(false)
        // onPageScrolled compares this count of selections with 15.
        observer.activity.adSwipeCounter++
    }

    override fun onPageScrollStateChanged(state: Int) {}
}
