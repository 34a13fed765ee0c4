/*
 * Lets the user drag a viewer image off its resting spot and, once released, either hand off to
 * the supporter or snap it back. Touches on the image and on the optional sibling both go through
 * the swappable `dragger` function. The constructor points it at `draggerOn`, and EventBus
 * ActivateDragger and DeactivateDragger events swap it between `draggerOn` and the no-op
 * `draggerOff`. Down records offsets, move floats the image and syncs shared elements once, and up
 * decides the outcome. The layout background alpha is shared state: vertical drags set it, and
 * mapImageScale reads it to shrink the floating image.
 */
package com.caldaza.vault.utils

import android.content.Context
import android.util.DisplayMetrics
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.Toast

import com.caldaza.vault.adapters.ImageViewerPagerAdapter
import com.caldaza.vault.eventClasses.ActivateDragger
import com.caldaza.vault.eventClasses.DeactivateDragger
import com.google.android.gms.ads.formats.MediaView

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

import kotlin.math.absoluteValue

class GeneralDragger(view: View, context: Context, layout: CustomViewPager, supporter: ImageViewerPagerAdapter.Supporter, sibling: MediaView?): View.OnTouchListener {

    var image: View = view
    var sibling: View? = sibling
    var mContext: Context = context
    var mLayout: CustomViewPager = layout
    var supporter: ImageViewerPagerAdapter.Supporter = supporter
    var displayMetrics: DisplayMetrics = mContext.resources.displayMetrics
    /**
     * Looks up the platform status bar height by resource name in the android package.
     */
    var resourceId: Int = mContext.resources.getIdentifier("status_bar_height", "dimen", "android")
    var statusBarHeight: Int = (mContext.resources.getDimensionPixelSize(resourceId))
    var screenCenterX: Int = displayMetrics.widthPixels / 2
    var screenCenterY: Int = displayMetrics.heightPixels / 2
    var xCoord: Float = 0f
    var yCoord: Float = 0f
    /**
     * Distance from the screen centre to a corner, the scale for bgAlpha; a 1080x1920 screen gives
     * hypot(540, 960) ≈ 1101.4.
     */
    var maxHypo = Math.hypot(screenCenterX.toDouble(), screenCenterY.toDouble())
    var prevY: Float? = null
    var imageScale: Float = 1f
    var floating: Boolean = false
    var sibXCord: Float = 0f
    var sibYCord: Float = 0f
    private var mTapDetector: GestureDetector = GestureDetector(context, GestureTap(sibling))
    var startingX: Float = 0f
    var startingY: Float = 0f
    var currTime = 0L
    /**
     * Screen-width index used to turn image.x into a position within one screen; the resting x is
     * widthMultiplier * widthPixels.
     */
    var widthMultiplier: Int = 0

    /**
     * Keeps syncSharedElements to a single call per dragger.
     */
    var synced: Boolean = false

    var dragger: (View?, MotionEvent?) -> Boolean = lambda@ { _, _ -> false }
    var draggerOn: (View?, MotionEvent?) -> Boolean = lambda@ { _, event ->
        event?.let {
            if (it.pointerCount == 1) {
                val imageCenterY: Float = image.y + image.height / 2
                val imageCenterX: Float

                // Example with width 1080 and multiplier 1: for image.x 500 the floor is 0, so
                // floating gives 1 and a centre of 580 + width/2, while not floating gives 0 and a
                // centre of 500 + width/2.
                if (image.x < (widthMultiplier * displayMetrics.widthPixels)){
                    widthMultiplier = when (floating) {
                        true -> Math.floor((image.x / displayMetrics.widthPixels).toDouble()).toInt() + 1
                        false -> Math.floor((image.x / displayMetrics.widthPixels).toDouble()).toInt()
                    }
                    imageCenterX = ((widthMultiplier * displayMetrics.widthPixels).toFloat() - image.x).absoluteValue + image.width / 2
                }
                else {
                    widthMultiplier = Math.floor((image.x / displayMetrics.widthPixels).toDouble()).toInt()
                    imageCenterX = ((widthMultiplier * displayMetrics.widthPixels).toFloat() - image.x).absoluteValue + image.width / 2
                }

                // The modulo folds the centre back into a single screen width before measuring.
                val distanceX: Float = (screenCenterX - imageCenterX % displayMetrics.widthPixels)
                val distanceY: Float = (screenCenterY - imageCenterY)
                val hypo: Double = Math.hypot(distanceX.toDouble(), distanceY.toDouble())

                // Distance from the screen centre mapped onto 0..255
                var bgAlpha = (hypo * 255 / maxHypo.toInt()).toInt()
                // Example: hypo 550 against a maxHypo of 1101 gives bgAlpha 127, so the background
                // fades to 128.
                if (prevY != null) {
                    // Fading starts only after the finger is more than 100 px vertically from the
                    // last down point. Before any ACTION_DOWN, prevY is null and nothing fades.
                    if ((prevY!! - it.rawY).absoluteValue > 100) {
                        mLayout.background.mutate().alpha = if (bgAlpha < 255) (255 - bgAlpha) else mLayout.background.alpha
                        supporter.changeElementsAlpha(alpha = mLayout.background.alpha)
                    }

                }

                when (it.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        xCoord = image.x - it.rawX
                        yCoord = image.y - it.rawY
                        if (sibling != null) {
                            sibXCord = sibling?.x!! - it.rawX
                            sibYCord = sibling?.y!! - it.rawY
                        }
                        prevY = it.rawY
                        startingX = it.rawX
                        startingY = it.rawY
                        currTime = System.currentTimeMillis()
                    }
                    MotionEvent.ACTION_UP -> {
                        // A bgAlpha above 100 means the centre ended more than about 100/255 of
                        // maxHypo from the screen centre. Otherwise the image returns to its
                        // resting slot at full scale and opacity.
                        if (bgAlpha > 100) {
                            supporter.support()
                        } else {
                            image.animate().x((widthMultiplier * displayMetrics.widthPixels).toFloat()).y(0f).scaleX(1f).scaleY(1f).setDuration(100).start()
                            if (sibling != null) mLayout.background.mutate().alpha = 255
                            supporter.changeElementsAlpha(255)
                            supporter.hideStatusBar()

                            floating = false

                        }
                    }
                    MotionEvent.ACTION_MOVE -> {

                        // Once floating, the image follows the finger, and its scale tracks the
                        // current background alpha.
                        if (floating) {
                            imageScale = mapImageScale()
                            image.animate().x(it.rawX + xCoord).y(it.rawY + yCoord).scaleX(imageScale).scaleY(imageScale).setDuration(0).start()
                        }

                        else if (calcMovement(startingX, startingY, it.rawX, it.rawY) > 5) {
                            image.animate().x(it.rawX + xCoord).y(it.rawY + yCoord).setDuration(0).start()
                            if (sibling != null) {
                                supporter.showStatusBar()
                            }

                            if (!synced) {
                                supporter.syncSharedElements()
                                synced = true
                            }

                            floating = true

                        }


                    }

                }
            }
        }

        // Every event is consumed here, even a null one, while draggerOff consumes none.
        return@lambda true

    }


    var draggerOff: (View?, MotionEvent?) -> Boolean = lambda@ { _, _ -> false }

    fun calcMovement(startX: Float, startY: Float, endX: Float, endY: Float): Float {
        return (startY - endY).absoluteValue / (startX - endX).absoluteValue
    }

    fun mapImageScale(): Float {
        // Maps background alpha 255 to scale 1.0 and alpha 0 to 0.8; alpha 128 gives about 0.9.
        return (0.8 + (mLayout.background.alpha * 0.2 / 255)).toFloat()
    }

    fun activateDragger() {
        dragger = draggerOn
    }

    fun deactivateDragger() {
        dragger = draggerOff
    }


    init {

        // The dragger is set before any listener is attached, so the first touch already reaches
        // draggerOn.
        dragger = draggerOn
        EventBus.getDefault().register(this)
        // The dragger ends with its page: it leaves the bus when the view leaves the pager or the
        // screen.
        image.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {}
            // Leaving the window drops the bus registration, so later Activate or Deactivate
            // events no longer reach this instance.
            override fun onViewDetachedFromWindow(v: View) = EventBus.getDefault().unregister(this@GeneralDragger)
        })


        sibling?.setOnTouchListener(object : View.OnTouchListener{
            override fun onTouch(v: View?, ev: MotionEvent?): Boolean {
                return dragger(v, ev)
            }
        })

        image?.setOnTouchListener(object : View.OnTouchListener{
            override fun onTouch(v: View?, ev: MotionEvent?): Boolean {
                return dragger(v, ev)
            }
        })

        // widthMultiplier is still 0 during construction, so the image starts at x 0.
        image.x = (widthMultiplier * displayMetrics.widthPixels).toFloat()
        image.y = 0f
    }

    /**
     * Calls draggerOn directly, so a DeactivateDragger event does not stop drags that come through
     * this listener.
     */
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        Toast.makeText(mContext, "Touch", Toast.LENGTH_LONG)
        return draggerOn(v, event)
    }

    @Subscribe
    fun onEvent(event: ActivateDragger) {

        dragger = draggerOn
    }

    @Subscribe
    fun onEvent(event: DeactivateDragger) {
        dragger = draggerOff
    }

    /**
     * A confirmed single tap clicks the sibling, if there is one. Double taps are consumed and do
     * nothing.
     */
    class GestureTap constructor(sibling: View?) : GestureDetector.SimpleOnGestureListener() {
        var mSibling: View? = sibling

        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            mSibling?.performClick()
            return true
        }

        override fun onDoubleTap(e: MotionEvent): Boolean {

            return true
        }

    }
}
