/*
 * Points the viewer's shared-element transition at whichever page is showing. onMapSharedElements
 * installs a ViewerImageChanged callback on the activity and runs it at once for currentPosition,
 * and the activity can call it again to remap later. Each run replaces the name and view with the
 * page's own, using the photoView child for .mp4 and .mov paths. When returning, it sets the image
 * to CENTER_CROP, then clears swiped.
 */
package com.caldaza.vault

import android.view.View
import android.widget.ImageView
import androidx.core.app.SharedElementCallback

internal class EnterElementCallback(private val activity: ImageViewerActivity) : SharedElementCallback() {

    override fun onMapSharedElements(names: MutableList<String>?, sharedElements: MutableMap<String, View>?) {

        activity.viewImageChanged = object : ImageViewerActivity.ViewerImageChanged {
            override fun imageChanged(position: Int) {
                names?.clear()
                sharedElements?.clear()
                var view = activity.viewPagerAdapter?.getView(position)
                val isVideo = activity.mImagePaths[position].mPath.contains(".mp4") || activity.mImagePaths[position].mPath.contains(".mov")
                if (isVideo) {
                    view = view?.findViewById(R.id.photoView)
                }
                names?.clear()
                // The transition name is the last path segment, so "/a/b/pic.jpg" maps as
                // "pic.jpg".
                names?.add(activity.mImagePaths[position].mPath.split("/").last())
                sharedElements?.clear()
                sharedElements?.put(activity.mImagePaths[position].mPath.split("/").last(), view!!)
                if (activity.isReturning) {
                    if (view is ImageView) {
                        view.scaleType = ImageView.ScaleType.CENTER_CROP
                    } else if (view!= null){
                        val iv = view.findViewById<ImageView>(R.id.iv)
                        iv?.scaleType = ImageView.ScaleType.CENTER_CROP
                    }
                }
                activity.swiped = false
            }
        }
        activity.viewImageChanged.imageChanged(activity.currentPosition)
    }


}
