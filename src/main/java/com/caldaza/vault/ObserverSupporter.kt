/*
 * Lets the pager adapter call back into the viewer activity. It finishes after the transition and
 * resyncs shared elements from startingPosition to currentPosition. It also gives the toolbar,
 * delete and share backgrounds one alpha. The status-bar hooks do nothing.
 */
package com.caldaza.vault

import android.widget.Button

import androidx.appcompat.widget.Toolbar

import com.caldaza.vault.adapters.ImageViewerPagerAdapter

internal class ObserverSupporter(private val observer: PhotoListObserver): ImageViewerPagerAdapter.Supporter {

    override fun support() {
        observer.activity.supportFinishAfterTransition()
    }

    override fun syncSharedElements() {
        observer.activity.syncSharedElements(observer.activity.startingPosition, observer.activity.currentPosition)
    }

    override fun hideStatusBar() {
    }

    override fun showStatusBar() {
    }

    override fun changeElementsAlpha(alpha: Int) {
        observer.activity.toolbar?.background?.alpha = alpha
        observer.activity.deleteButton?.background?.alpha = alpha
        observer.activity.shareButton?.background?.alpha = alpha
    }
}
