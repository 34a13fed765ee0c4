/*
 * Adds a drag gesture on top of PhotoViewAttacher for an image shown in a CustomViewPager page.
 * Every touch goes through onTouch to whichever lambda `dragger` holds, and ActivateDragger and
 * DeactivateDragger events on EventBus swap it between draggerOn and draggerOff. With one finger
 * at scale 1, draggerOn moves the image with the finger and fades the pager background and the
 * supporter's elements by how far the image centre is from the screen centre. On release it either
 * calls supporter.support() or animates the image back. onScale turns pager paging on or off, and
 * the attacher stays on the bus until the image detaches from its window.
 */
package com.caldaza.vault.utils

import android.content.Context
import android.graphics.Point
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView

import com.caldaza.vault.adapters.ImageViewerPagerAdapter
import com.caldaza.vault.eventClasses.ActivateDragger
import com.caldaza.vault.eventClasses.DeactivateDragger
import com.caldaza.vault.eventClasses.ScreenRotated
import com.github.chrisbanes.photoview.PhotoViewAttacher

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.hypot

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class SuperPhotoViewAttacher(
    var image: ImageView,
    context: Context,
    layout: CustomViewPager,
    var supporter: ImageViewerPagerAdapter.Supporter
): PhotoViewAttacher(image) {

    var mContext: Context = context
    var mLayout: CustomViewPager = layout
    var prevY : Float? = null
    var displayMetrics: DisplayMetrics = mContext.resources.displayMetrics
    /**
     * For example, heightPixels 2000 gives screenCenterY 1000 and maxHypo 1000.0; maxHypo is
     * computed only here, so the init block below does not change it.
     */
    var screenCenterY = displayMetrics.heightPixels / 2
    var maxHypo : Double = hypot(0.0,screenCenterY.toDouble())
    var imageScale = 1.0f
    var realScreenSize : Point = Point()
    var widthMultiplier  = 0
    var screenCenterX = 0
    var xCoord = 0f
    var yCoord = 0f
    var startingX = 0f
    var startingY = 0f
    /**
     * Set on the first real drag and never cleared, so syncSharedElements runs at most once per
     * attacher.
     */
    var synced = false
    /**
     * True from the first vertical drag until a release that springs the image back; it changes
     * how widthMultiplier is derived and enables shrinking while moving.
     */
    var floating = false

    init {
        val wm = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getRealSize(realScreenSize)
        screenCenterX = realScreenSize.x / 2
        screenCenterY = realScreenSize.y / 2
    }

    var dragger : (View?, MotionEvent?) -> Boolean = { _ , _ -> false }

    var draggerOn : (View?, MotionEvent?) -> Boolean = draggerOn@{ view, event ->
        if (event != null && event.pointerCount == 1 && scale == 1.0f) {
            image.scaleType = ImageView.ScaleType.MATRIX
            update()
            val imageCenterY = image.y + image.height/2
            var imageCenterX: Float
            val pageStartX : Float
            // widthMultiplier is the page index, from image.x over the screen width. With width
            // 1080 and image.x 2200: floor(2.03) = 2, pageStartX 2160, imageCenterX = 40 +
            // width/2. While floating, an image dragged left of its page (x 2100 on page 2) gives
            // floor(1.94) + 1 = 2, so it keeps its page.
            if (image.x < widthMultiplier*realScreenSize.x) {
                widthMultiplier = if (floating) {
                    floor(image.x/realScreenSize.x).toInt()+1
                } else {
                    floor(image.x/realScreenSize.x).toInt()
                }
                pageStartX = widthMultiplier*realScreenSize.x.toFloat()
                imageCenterX = abs(pageStartX - image.x) + image.width/2
            } else {
                widthMultiplier = floor(image.x/realScreenSize.x).toInt()
                pageStartX = widthMultiplier*realScreenSize.x.toFloat()
                imageCenterX = abs(pageStartX-image.x) + image.width/2
            }
            // Distance of the image center from the screen center, scaled to 0..255
            val distanceX = (realScreenSize.x / 2 - imageCenterX % realScreenSize.x)
            val distanceY = (realScreenSize.y / 2 - imageCenterY)
            // Example with a 1080x2000 screen and maxHypo 1000: distanceX 0 and distanceY 500 give
            // 500 * 255 / 1000 = 127.
            val newAlpha = (hypot(distanceX.toDouble(),distanceY.toDouble()) * 255 / maxHypo.toInt()).toInt()
            prevY?.let {
                // prevY is null until the first ACTION_DOWN, and the fade only starts once the
                // finger is more than 100 px vertically from that down point; a newAlpha of 255 or
                // more leaves the alpha unchanged.
                if (abs(it-event.rawY) > 100) {
                    mLayout.background.mutate().apply {
                        alpha = if (newAlpha < 255) {
                            255 - newAlpha
                        } else {
                            mLayout.background.alpha
                        }
                    }
                    supporter.changeElementsAlpha(mLayout.background.alpha)
                }
            }
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    xCoord = image.x - event.rawX
                    yCoord = image.y - event.rawY
                    prevY = event.rawY
                    startingX = event.rawX
                    startingY = event.rawY
                }
                MotionEvent.ACTION_MOVE -> {
                    if (floating) {
                        imageScale = mapImageScale()
                        image.animate().x(event.rawX + xCoord)
                            .y(event.rawY + yCoord)
                            .scaleX(imageScale)
                            .scaleY(imageScale)
                            .setDuration(0).start()
                    } else {
                        // Vertical over horizontal travel above 5 starts the drag; zero horizontal
                        // travel gives Infinity and passes, while no movement at all gives NaN and
                        // fails.
                        if (calcMovement(startingX,startingY,event.rawX,event.rawY) > 5) {
                            image.animate().x(event.rawX + xCoord)
                                .y(event.rawY + yCoord)
                                .setDuration(0).start()
                            supporter.showStatusBar()
                            if (!synced) {
                                supporter.syncSharedElements()
                                synced = true
                            }
                            floating = true
                        }
                    }
                }
                MotionEvent.ACTION_UP ->{
                    // Far from the centre (newAlpha above 100), control passes to the supporter
                    // and false is returned without calling PhotoViewAttacher; otherwise the image
                    // returns to x = page start, y = 0, at full scale and opacity.
                    if (newAlpha > 100) {
                        image.scaleType = ImageView.ScaleType.CENTER_CROP
                        supporter.support()
                        return@draggerOn false
                    } else {
                        image.animate().x(widthMultiplier*realScreenSize.x.toFloat()).y(0f)
                            .scaleX(1.0f)
                            .scaleY(1.0f)
                            .setDuration(100).start()
                        mLayout.background.mutate().apply {
                            alpha = 255
                        }
                        supporter.changeElementsAlpha(255)
                        supporter.hideStatusBar()
                        floating = false
                    }

                }
                else -> return@draggerOn super.onTouch(view,event)
            }
        }
        // Events that fail the check above, and DOWN, MOVE and UP that did not return early, still
        // reach PhotoViewAttacher.
        super.onTouch(view,event)
    }

    // Ratio of vertical to horizontal movement
    fun calcMovement(startX: Float , startY: Float, endX: Float, endY: Float) : Float {
        val distX = abs(startX-endX)
        return abs(startY-endY) / distX
    }

    override fun onScale(scaleFactor: Float, focusX: Float, focusY: Float) {
        // Paging is allowed only while the pinch step is at most 1.01, so zooming in locks the
        // pager.
        mLayout.setPaging(scaleFactor <= 1.01f)
        super.onScale(scaleFactor, focusX, focusY)
    }

    fun mapImageScale() : Float {
        // Maps background alpha linearly to scale: 255 gives 1.0, 0 gives 0.8.
        return ((0.2*(mLayout.background.alpha)/255) + 0.8).toFloat()
    }

    /**
     * Always false, so while it is active PhotoViewAttacher gets no touches at all.
     */
    var draggerOff : (View?, MotionEvent?) -> Boolean = { _, _ -> false }

    @Subscribe
    fun onEvent(@Suppress("UNUSED_PARAMETER")event: ActivateDragger) {
        activateDragger()
    }

    @Subscribe
    fun onEvent(@Suppress("UNUSED_PARAMETER")event: DeactivateDragger) {
        deactivateDragger()
    }

    @Subscribe
    fun onEvent(@Suppress("UNUSED_PARAMETER")event: ScreenRotated) {
        val wm = mContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Only realScreenSize is refreshed; the screen centre fields keep their old values.
        wm.defaultDisplay.getRealSize(realScreenSize)
    }
    init {
        // This init must stay below the draggerOn declaration, because property initializers run
        // in order and draggerOn is not yet assigned above it.
        dragger = draggerOn
        EventBus.getDefault().register(this)
        // The attacher ends with its page: it leaves the bus when the image leaves the pager or the
        // screen.
        image.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            override fun onViewDetachedFromWindow(v: View) = EventBus.getDefault().unregister(this@SuperPhotoViewAttacher)
        })
        // widthMultiplier is still 0 here, so the image starts at x 0.
        image.x = widthMultiplier* 2280f
        image.y = 0f
    }

    fun activateDragger() {
        dragger = draggerOn
    }

    fun deactivateDragger(){
        dragger = draggerOff
    }

    override fun onTouch(v: View?, ev: MotionEvent?): Boolean {
        // The answer depends on which lambda `dragger` currently holds.
        return dragger(v,ev)
    }
}
