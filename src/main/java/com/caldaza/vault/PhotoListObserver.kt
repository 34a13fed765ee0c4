/*
 * Builds the image viewer the first time the observed photo list arrives, and ignores later
 * emissions because initializedViewPager is set on entry. Each PhotoEntity becomes a PhotoModel,
 * with its path taken from the entity when the activity has no album and built from the album path
 * otherwise. The list, position, adapter, views and listeners are then stored on the activity. The
 * Observer helpers receive this observer and route pager, share and delete events back to the
 * activity, and an interstitial may show once the stored swipe count reaches the threshold.
 */
package com.caldaza.vault

import android.os.Bundle
import android.os.StrictMode
import androidx.lifecycle.Observer
import com.caldaza.vault.adapters.ImageViewerPagerAdapter
import com.caldaza.vault.data_models.PhotoModel
import com.caldaza.vault.entities.PhotoEntity
import com.caldaza.vault.utils.DialogUtls

class PhotoListObserver(val activity: ImageViewerActivity, val savedInstanceState: Bundle?): Observer<List<PhotoEntity>> {

    override fun onChanged(photoList: List<PhotoEntity>?) {

        if (!activity.initializedViewPager) {

            activity.initializedViewPager = true

            activity.mImagePaths = if (activity.mAlbumEntity == null) {
                // Without an album, each model reuses the entity's originalPath and carries its
                // deletion time. A null originalPath, videoDuration or timeDeleted throws, as does
                // a null photoList through the trailing !!.
                photoList?.map { photo ->
                    if (photo.photoName == ".~ad") {
                        PhotoModel("")
                    } else {
                        PhotoModel(
                            path = photo.originalPath!!,
                            videoDurtion = photo.videoDuration!!,
                            deletionTime = photo.timeDeleted!!,
                            isCompressed = photo.compressed,
                            externalPath = photo.externalPath,
                            assetIV = photo.assetIV,
                            thumbIV = photo.thumbIV,
                            firstFrameIV = photo.firstFrameIV
                        )
                    }
                }?.let {
                    ArrayList(it)
                }!!
            } else {
                photoList?.map { photo ->
                    if (photo.photoName == ".~ad") {
                        PhotoModel("")
                    } else {
                        // In an album the path is composed: album path /a, name img and ext jpg
                        // give /a/img.jpg. No deletion time is passed here.
                        PhotoModel(
                            path = "${activity.mAlbumEntity?.mAlbumPath}/${photo.photoName}.${photo.ext}",
                            externalPath = photo.externalPath,
                            videoDurtion = photo.videoDuration!!,
                            isCompressed = photo.compressed,
                            assetIV = photo.assetIV,
                            thumbIV = photo.thumbIV,
                            firstFrameIV = photo.firstFrameIV
                        )
                    }
                }?.let {
                    ArrayList(it)
                }!!
            }

            val prefUtil = activity.sharedPreferencesUtil
            val premiumRes =
                prefUtil?.readString(activity.resources.getString(R.string.has_pro_features_key), "NO")

            //Only add this ad if user isn't using pro version
            if (premiumRes == "NO"){
                val isInTrialPeriod = activity.sharedPreferencesUtil?.readInt(activity.resources.getString(
                    R.string.in_trial_period), -1)

                // Setup runs only when the pro flag reads "NO" (also its default) and the trial
                // value is exactly 0. A missing trial key reads -1 and a null preferences util
                // gives null, so both skip it.
                if (isInTrialPeriod == 0) {
                    activity.setupAd()
                }
            }

            //if there was a config change then use the new position that has been saved to the
            //savedInstanceState, if not then set to the starting position that came with intent
            activity.currentPosition = if (savedInstanceState != null) {
                savedInstanceState.getInt("current_page_position")
            } else {
                activity.startingPosition
            }
            activity.swiped = false

            //Get the custom view pagers from view
            activity.viewPager = activity.findViewById(R.id.imagePagerViewer)

            activity.viewPagerAdapter = ImageViewerPagerAdapter(activity, activity.mImagePaths, activity,
                activity.viewPager)

            // The adapter gets the same start position as the pager below, and mCurrentPosition
            // mirrors it.
            activity.viewPagerAdapter.currentPosition = activity.currentPosition

            System.gc()

            // Routes the adapter's page callbacks (drag fade, dismiss, shared-element sync) to the
            // activity.
            activity.viewPagerAdapter.setSup(ObserverSupporter(this))

            //populate the viewpager with images for swiping between them in an activity
            //with animation
            activity.viewPager.adapter = activity.viewPagerAdapter
            activity.viewPager.setCurrentItem(activity.currentPosition)
            activity.mCurrentPosition = activity.currentPosition

            // Two pages on each side of the current one stay loaded.
            activity.viewPager.offscreenPageLimit = 2

            // A new PasscodeTestFragment is created only on a fresh start, not when state is
            // restored.
            if (savedInstanceState == null) {
                activity.passcodeFragment = PasscodeTestFragment()
            }

            activity.dialogUtls = DialogUtls(activity)

            //init ui elements on this layout
            activity.blurView = activity.findViewById(R.id.blurFilter)
            activity.progressIndicator = activity.findViewById(R.id.progIndc)

            activity.supportVideoTransition()

            activity.viewPager.addOnPageChangeListener(ObserverPageChangeListener(this))

            // Installs an empty VmPolicy for the whole process, replacing any VM checks set
            // before.
            StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())

            activity.shareButton = activity.findViewById(R.id.shareButton)

            activity.shareButton?.setOnClickListener(ObserverShareClickListener(this))

            activity.deleteButton = activity.findViewById(R.id.deleteButton)

            activity.deleteButton?.setOnClickListener(ObserverDeleteClickListener(this))

            activity.gradientOverlay = activity.findViewById(R.id.gradientImageView)

            // Raised in this order, the buttons end above the gradient overlay.
            activity.gradientOverlay?.bringToFront()

            activity.shareButton?.bringToFront()

            activity.deleteButton?.bringToFront()

            with(activity.window) {
                activity.window.sharedElementEnterTransition.apply {
                    duration = 300
                }
                activity.window.sharedElementReturnTransition.apply {
                    duration = 300
                }
            }

            val counter = activity.sharedPreferencesUtil?.readInt(activity.getString(
                R.string.int_ad_count), 0)

            // The stored count plus one, e.g. stored 14 gives 15, which meets the threshold below.
            // A null preferences util throws here.
            activity.adSwipeCounter = counter!! +1

            if (activity.intAd != null){
                if (activity.adSwipeCounter >= 15){
                    // The interstitial shows only when it exists, the count is at least 15 and it
                    // has finished loading.
                    if  (activity.intAd?.isLoaded!!) {

                        activity.intAd?.show()
                    }
                }
            }
        }
    }
}
