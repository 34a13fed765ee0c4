/*
 * Turns a drag across a RecyclerView into range selection, auto-scrolling the list while the
 * finger is near its top or bottom edge. setStartSelectPosition arms it by setting the anchor and
 * making it active. From then on, onInterceptTouchEvent claims every event, and onTouchEvent
 * hit-tests each move to extend the range or starts per-frame scrolling through scrollRun. Each
 * range change is turned by notifySelectRangeChange into onSelectChange calls for only the
 * positions that entered or left the range. Lifting, cancelling or a second pointer going up calls
 * reset, which clears all positions and deactivates.
 */
package com.caldaza.vault.adapters

import android.content.Context
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.animation.LinearInterpolator

import androidx.core.view.MotionEventCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.ScrollerCompat
import androidx.recyclerview.widget.RecyclerView

class DragManager(var recyclerView: RecyclerView) : RecyclerView.OnItemTouchListener {

    val DELAY = 1
    /**
     * Height in pixels of the bottom auto-scroll band: 200 dp times density, so 400 px on a
     * density-2 screen.
     */
    var autoScrollDistance = (Resources.getSystem().displayMetrics.density * 200).toInt()
    var scrollHandler = Handler(Looper.getMainLooper())
    val MAX_SCROLL_DISTANCE = 64
    /**
     * Divisor for how far the finger is past a bound, so one pixel past gives 500,000 and
     * scrollBy's clamp to 64 decides the speed.
     */
    val SCROLL_FACTOE: Float = 0.000002f
    var scroller: ScrollerCompat
    var scrollRunnable: Runnable
    lateinit var selectListenser: onSelectListener

    var isActive: Boolean = false

    var start = 0
    var end  = 0
    var lastStart = 0
    var lastEnd = 0
    var mTopBound = 0
    var mBottomBound = 0
    var inTopSpot = false
    var inBottomSpot = false
    var scrollDistance = 0
    var lastY = 0f
    var lastX = 0f



    /**
     * reset() runs here before scrollRun is assigned further down, so stopAutoScroll must not
     * reach scrollRun now; it doesn't while the new scroller reports finished.
     */
    init {
        scroller = ScrollerCompat.create(recyclerView.context, LinearInterpolator())
        reset()
        scrollRunnable = object : Runnable {
            override fun run() {
                scrollBy(scrollDistance)
                scrollHandler.postDelayed(this, DELAY.toLong())
            }
        }
    }

    fun setSelectListener(selectListener: onSelectListener) {
        selectListenser = selectListener
    }

    /**
     * Returning true while active sends the whole gesture to onTouchEvent instead of letting the
     * list scroll itself. Bounds are recomputed on each event, so a resized list is handled. The
     * top bound of -20 means upward scrolling starts only once the finger is over 20 px above the
     * list.
     */
    override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean {
        if (isActive && rv.adapter?.itemCount != 0) {
            when (MotionEventCompat.getActionMasked(e)) {
                MotionEvent.ACTION_UP -> reset()
                MotionEvent.ACTION_POINTER_DOWN -> print("moving down")
            }
            recyclerView = rv
            val height = rv.height
            mTopBound = -20
            mBottomBound = height - autoScrollDistance
            return true
        }
        return false
    }

    override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {
        if (!isActive) {
            return
        }
        when (MotionEventCompat.getActionMasked(e)) {
            MotionEvent.ACTION_MOVE -> {
                // Inside an edge zone the range is updated by scrollBy instead, since the content
                // moves under a finger that may be still.
                if (!inTopSpot && !inBottomSpot) {
                    updateSelectedRange(rv, e.x, e.y)
                }
                processAutoScroll(e)
            }
            MotionEvent.ACTION_UP -> {
                // fingerUp is called before reset, so the listener still sees the active gesture;
                // this needs setSelectListener to have been called first.
                selectListenser.fingerUp()
                reset()
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_UP -> reset()
        }
    }

    override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}

    fun startAutoScroll() {
        initScroller(recyclerView.context)
        if (scroller.isFinished) {
            recyclerView.removeCallbacks(scrollRun)
            scroller.startScroll(0, scroller.currY, 0, 5000, 1000)
            ViewCompat.postOnAnimation(recyclerView, scrollRun)
        }
    }

    fun initScroller(context: Context) {
        if (scroller == null) {
            scroller = ScrollerCompat.create(context, LinearInterpolator())
        }
    }

    fun stopAutoScroll() {
        if (scroller == null) {
            initScroller(recyclerView.context)
        }
        if (scroller != null && !scroller.isFinished) {
            recyclerView.removeCallbacks(scrollRun)
            scroller.abortAnimation()
        }
    }

    // Posts itself on the view passed to the constructor
    var scrollRun: Runnable = object : Runnable {
        override fun run() {
            scrollBy(scrollDistance)
            ViewCompat.postOnAnimation(recyclerView, this)
        }
    }

    /**
     * Only a change of the hovered adapter position notifies, so moving within one item sends no
     * callbacks; gaps between children find no view and are ignored.
     */
    fun updateSelectedRange(rv: RecyclerView, x: Float, y: Float) {
        val view: View? = rv.findChildViewUnder(x, y)
        if (view != null) {
            val current = rv.getChildPosition(view)
            if (current != RecyclerView.NO_POSITION && end != current) {
                end = current
                notifySelectRangeChange()
            }
        }
    }

    /**
     * Example: with bound 600 and y = 610, (610 - 600) / 0.000002 = 5,000,000, clamped to 64 px
     * per frame. The in-zone flags start scrolling only when the finger first enters a zone.
     * Leaving both zones resets lastX/lastY to the sentinel so scrollBy stops hit-testing.
     */
    fun processAutoScroll(e: MotionEvent) {
        val y = e.y
        if (y < mTopBound) {
            lastX = e.x
            lastY = e.y
            scrollDistance = (-((mTopBound - y).toFloat() / SCROLL_FACTOE)).toInt()
            if (!inTopSpot) {
                inTopSpot = true
                startAutoScroll()
            }
        } else if (y > mBottomBound) {
            lastX = e.x
            lastY = e.y
            scrollDistance = ((y - mBottomBound).toFloat() / SCROLL_FACTOE).toInt()
            if (!inBottomSpot) {
                inBottomSpot = true
                startAutoScroll()
            }
        } else {
            inBottomSpot = false
            inTopSpot = inBottomSpot
            lastX = Float.MIN_VALUE
            lastY = Float.MIN_VALUE
            stopAutoScroll()
        }
    }

    /**
     * Callbacks describe only the difference between the old range (lastStart..lastEnd) and the
     * new sorted one. Example when the start item is selected: from 5..5 the end moves to 8,
     * giving onSelectChange(5, 8, true); moving back to 6 gives onSelectChange(6, 8, false).
     */
    fun notifySelectRangeChange() {
        if (selectListenser == null) {
            return
        }
        if (start != RecyclerView.NO_POSITION && end != RecyclerView.NO_POSITION) {
            var startItemSelected: Boolean = selectListenser?.getStartingItemSelectionStatus(start)!!
            var isMovingDown = start < end
            val newStart = Math.min(start, end)
            val newEnd = Math.max(start, end)
            if (startItemSelected) {
                if (lastStart != RecyclerView.NO_POSITION && lastEnd != RecyclerView.NO_POSITION) {
                    if (newStart > lastStart) {
                        selectListenser.onSelectChange(lastStart, newStart, false)
                    } else if (newStart < lastStart) {
                        selectListenser.onSelectChange(newStart, lastStart, true)
                    }
                    if (newEnd > lastEnd) {
                        selectListenser.onSelectChange(lastEnd, newEnd, true)
                    } else if (newEnd < lastEnd) {
                        selectListenser.onSelectChange(newEnd, lastEnd, false)
                    }
                // First time of batch select
                } else if (newEnd - newStart == 1) {
                    selectListenser.onSelectChange(newStart, newStart, true)
                } else {
                    selectListenser.onSelectChange(newStart, newEnd, false)

                }
            } else {
                if (newStart > lastStart) {
                    selectListenser.onSelectChange(lastStart, newStart, null, isMovingDown)
                } else if (newStart < lastStart) {
                    selectListenser.onSelectChange(newStart, lastStart, null, isMovingDown)
                }
                if (newEnd > lastEnd) {
                    selectListenser.onSelectChange(lastEnd, newEnd, null, isMovingDown)
                } else if (newEnd < lastEnd) {
                    selectListenser.onSelectChange(newEnd, lastEnd, null, isMovingDown)
                }
            }
            // The sorted range is stored so the next call diffs against it, whichever side of the
            // anchor the finger is on.
            lastStart = newStart
            lastEnd = newEnd
        }
    }

    private fun reset() {
        setIsActive(false)
        start = RecyclerView.NO_POSITION
        end = start
        lastStart = start
        lastEnd = start
        scrollHandler.removeCallbacks(scrollRunnable)
        inTopSpot = false
        inBottomSpot = inTopSpot
        lastX = Float.MIN_VALUE
        lastY = Float.MIN_VALUE
        stopAutoScroll()
    }


    fun setIsActive(isActive: Boolean) {
        this.isActive = isActive
    }

    fun scrollBy(distance: Int) {
        val clampedDistance =  if (distance > 0)
            Math.min(distance, MAX_SCROLL_DISTANCE) else Math.max(distance, -MAX_SCROLL_DISTANCE)
        recyclerView.scrollBy(0, clampedDistance)
        // Float.MIN_VALUE marks "no finger position recorded"; otherwise the item under the still
        // finger is re-read after the content moved.
        if (lastX != Float.MIN_VALUE && lastY != Float.MIN_VALUE) {
            updateSelectedRange(recyclerView, lastX, lastY)
        }
    }

    /**
     * All four positions start at the anchor, so the first move is diffed against a one-item
     * range.
     */
    fun setStartSelectPosition(position: Int) {
        setIsActive(true)
        end  = position
        start = end
        lastEnd = end
        lastStart = end
    }

    // Selection listener
    interface onSelectListener {
        /**
         * Selecting to normal state
         * @param start the starting position of changed selections
         * @param end the ending position
         * @param isSelected if the ranges are now selected, if it is not passing in, then it is normal state
         */
        fun onSelectChange(start: Int, end: Int, isSelected: Boolean?, movingDown: Boolean? = null)

        /**
         * Get the selection status of the dragged item
         * @param position the position of dragged item
         */
        fun getStartingItemSelectionStatus(position: Int): Boolean

        /**
         * Notify that the finger was released
         */
        fun fingerUp()
    }


}
