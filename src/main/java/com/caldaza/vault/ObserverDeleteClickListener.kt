/*
 * Deletes the current page of the image viewer with an animation. On click it stops the page's
 * player when the path contains "mp4", then plays the delete animation on the page view. When the
 * animation ends it hides the view and posts ImageDeletedFromViewPagerEvent with the position and
 * whether an album entity is set. It then removes the path and rebuilds the pager. syncSharedView
 * stays false during the rebuild, so page selections fired by it skip shared-element sync.
 */
package com.caldaza.vault

import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils

import com.caldaza.vault.eventClasses.ImageDeletedFromViewPagerEvent
import com.caldaza.vault.eventClasses.ReleaseRecyclerViewEvent

import org.greenrobot.eventbus.EventBus

internal class ObserverDeleteClickListener(private val observer: PhotoListObserver): View.OnClickListener {

    override fun onClick(view: View) {
        val animateDeleteImageView = observer.activity.viewPagerAdapter.getView(observer.activity.currentPosition)
        if (observer.activity.mImagePaths[observer.activity.currentPosition].mPath.contains("mp4")) {
            val currentPlayer = observer.activity.viewPagerAdapter.items[observer.activity.currentPosition]
            currentPlayer?.pauseVideo()
            currentPlayer?.hidePlayer()
            currentPlayer?.destroyPlayer()
        }
        val animation = AnimationUtils.loadAnimation(observer.activity, R.anim.viewpager_delete_animation)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            override fun onAnimationRepeat(animation: Animation) {}

            override fun onAnimationEnd(animation: Animation) {
                animateDeleteImageView?.visibility = View.INVISIBLE
                EventBus.getDefault().post(ImageDeletedFromViewPagerEvent(observer.activity.currentPosition, observer.activity.mAlbumEntity != null))
                // A zero delay still defers the rebuild to a later pass of the main loop, after
                // the animation callback returns.
                observer.activity.viewPager.postDelayed({
                    observer.activity.syncSharedView = false
                    if (observer.activity.mImagePaths.size == 1) {
                        // Closing with finish() sets no result and plays no return transition, so the
                        // grid gets no onActivityReenter: its taps are released here instead.
                        EventBus.getDefault().post(ReleaseRecyclerViewEvent())
                        observer.activity.finish()
                    }
                    observer.activity.viewPagerAdapter.animationPosition = observer.activity.currentPosition
                    // Detaching the adapter before removeAt and reattaching it afterwards makes
                    // the pager build its pages again from the shortened list.
                    observer.activity.viewPager.adapter = null
                    observer.activity.mImagePaths.removeAt(observer.activity.currentPosition)
                    observer.activity.viewPager.adapter = observer.activity.viewPagerAdapter
                    // If the last page was deleted, say index 4 of a list now sized 4, the pager
                    // moves to 3. Otherwise the next item takes the same index.
                    observer.activity.viewPager.currentItem = if (observer.activity.currentPosition == observer.activity.mImagePaths.size) observer.activity.currentPosition - 1 else observer.activity.currentPosition
                    if (observer.activity.currentPosition == 1 && observer.activity.mImagePaths.size == 1) observer.activity.currentPosition = 0
                    observer.activity.syncSharedView = true
                }, 0)
            }
        })
        // With no page view the animation never starts, so none of the removal steps run.
        if (animateDeleteImageView != null) animateDeleteImageView.startAnimation(animation)
    }
}
