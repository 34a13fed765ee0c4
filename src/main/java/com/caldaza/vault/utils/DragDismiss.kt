/*
 * Moves a pager child under a single finger so it can be dragged away to dismiss it. Call
 * attachViews, setMovingView and setTopView before drag, which is meant to receive every touch
 * event. On each event, drag reads the top view's x to find the current screen-width page, scores
 * how far the moving view's center is from screen center on a 0–255 scale, and fades the layout
 * background by that score. Once a move is steep enough, the view starts floating and follows the
 * finger. On release, a far-enough drag hands control to the exit delegate; otherwise the view
 * animates back and the background is restored.
 */
package com.caldaza.vault.utils

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

class DragDismiss(
    private val mContext:Context,
    private val mLayout: CustomViewPager,
    private val mExitDelegate: ()->(Boolean),
    private val mReenterDelegate: ()->Unit = {},
    private val mEnterFloatDelegate: ()->Unit = {},
    private val mPassClickEventDelegate: (View, MotionEvent) -> (Boolean)
) {

    // Offset from the top view's position to the touch point at ACTION_DOWN; adding it to the raw
    // coordinates while moving keeps the view at the same grip point under the finger.
    private var xCoord: Float = 0f
    private var yCoord: Float = 0f
    private lateinit var mMainView: View
    private var mMovingView: Int = 0
    private var mTopView: Int = 0
    private var mViews = ArrayList<View>()
    // Index of the current page in screen widths, recomputed from the top view's x on every event
    // and used as the snap-back x on release.
    private var widthMultiplier: Int = 0
    private var startingX: Float = 0f
    private var startingY: Float = 0f
    // Set once a drag passes the steepness threshold and cleared only on ACTION_UP when the view
    // is not far enough out to exit.
    private var floating: Boolean = false
    private var prevY: Float = 0f
    private val displayMetrics = mContext.resources.displayMetrics
    private val statusBarHeight = mContext.resources.getIdentifier("status_bar_height", "dimen", "android").let { resId ->
        mContext.resources.getDimensionPixelSize(resId)
    }
    private val screenCenterX = displayMetrics.widthPixels / 2
    private val screenCenterY = displayMetrics.heightPixels / 2
    // Distance from screen center to a corner; a view center this far out scores 255.
    private val maxHypo = Math.hypot(screenCenterX.toDouble(),screenCenterY.toDouble())

    fun attachViews(views: ArrayList<View>){
        mViews.addAll(views)
    }

    fun setMovingView(index: Int) {
        mMovingView = index
    }

    fun setTopView(index: Int) {
        mTopView = index
    }

    @SuppressLint("ClickableViewAccessibility")
    fun drag(view: View, event:MotionEvent): Boolean {
        // Events with more than one pointer are ignored and return false.
        if (event.pointerCount == 1) {
            mMainView = mViews[mTopView]
            val mView = mViews[mMovingView]
            val vertValue = mView.y + mView.height/2
            // Example with a 1080px width: a top view x of 1500 floors to 1, so the page starts at
            // 1080 and horizontalValue is the moving view's offset from that edge plus half its
            // width.
            val horizontalValue = if (mMainView.x < (widthMultiplier * displayMetrics.widthPixels) ){
                if (floating) {
                    widthMultiplier =
                        kotlin.math.floor(mMainView.x / displayMetrics.widthPixels).toInt() + 1
                }else {
                    widthMultiplier =
                        kotlin.math.floor(mMainView.x / displayMetrics.widthPixels).toInt()
                }
                (abs((widthMultiplier * displayMetrics.widthPixels) - mView.x) + (mView.width / 2))
            }else {
                widthMultiplier =
                    kotlin.math.floor(mMainView.x / displayMetrics.widthPixels).toInt()
                (abs((widthMultiplier * displayMetrics.widthPixels) - mView.x) + (mView.width / 2))
            }
            // Example on a 1080x1920 screen: maxHypo truncates to 1101, and a view centered at
            // (540, 1400) is 440px from center, so the score is 440*255/1101 = 101.
            val sizeValue = ((Math.hypot((screenCenterX-(horizontalValue%displayMetrics.widthPixels)).toDouble(),(screenCenterY - vertValue).toDouble() )*255) / maxHypo.toInt()).toInt()
            // Fading starts only once the finger is more than 100px vertically from where it went
            // down, because prevY is set only on ACTION_DOWN. A score of 101 gives alpha 154,
            // while 255 or more keeps the current alpha.
            if ((abs(prevY - event.rawY) > 100) ) {
                mLayout.background.mutate().alpha =  if (sizeValue < 255){
                    255 - sizeValue
                } else {
                    mLayout.background.alpha
                }
            }
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    xCoord = mMainView.x - event.rawX
                    yCoord = mMainView.y - event.rawY
                    prevY = event.rawY
                    startingX = event.rawX
                    startingY = event.rawY

                }
                MotionEvent.ACTION_MOVE -> {
                    if (floating) {
                        mView.animate()
                            .x(event.rawX + xCoord)
                            .y(event.rawY + yCoord)
                            .setDuration(0)
                            .start()
                    } else {
                        // calcMovement divides vertical by horizontal movement, so only a mostly
                        // vertical move passes. A purely vertical move divides by zero and gives
                        // Infinity, which passes; no movement gives NaN, which fails.
                        if (calcMovement(startingX, startingY, event.rawX, event.rawY) > 5){
                            mView.animate()
                                .x(event.rawX + xCoord)
                                .y(event.rawY + yCoord)
                                .setDuration(0)
                                .start()
                            mEnterFloatDelegate()
                            floating = true
                        }

                    }
                }
                MotionEvent.ACTION_UP -> {
                    // Above 100 (for example 101 from the earlier example), the exit delegate
                    // supplies the return value. Otherwise the view snaps back to the page's left
                    // edge, vertically centered, over 100ms.
                    if (sizeValue > 100) {
                        return mExitDelegate()
                    } else {
                        mReenterDelegate()
                        mView.animate()
                            .x((widthMultiplier * displayMetrics.widthPixels).toFloat())
                            .y(screenCenterY - (mView.height / 2).toFloat())
                            .setDuration(100)
                            .start()
                        mLayout.background.mutate().alpha = 255
                        floating = false
                    }
                }
                else -> return mPassClickEventDelegate(view, event)

            }
        }
        return false
    }

    // Ratio of vertical to horizontal movement between the two points
    fun calcMovement(startX: Float,  startY: Float, endX: Float, endY: Float): Float{
        val adj = abs(startX - endX)
        val opp = abs(startY-endY)
        return opp/adj
    }
}
