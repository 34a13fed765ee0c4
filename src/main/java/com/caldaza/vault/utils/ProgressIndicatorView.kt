/*
 * Draws a circular progress indicator with a pulsing outer ring, a background circle, a progress
 * arc, an "n/total" counter and status text below them. animateIndicator starts a Timer that ticks
 * every millisecond, moves the drawn progress toward the value given to setProgress in 0.1 steps
 * and posts invalidate to the UI thread, so `progress` is written on the timer thread and read on
 * the UI thread. Each onDraw also advances the pulse stroke, so the pulse runs only while
 * something triggers redraws. onDraw reads nrItems with !!, and continuousAction with !! while not
 * paused and not dismissable, so setItemsNr and setActionNames must be called before the first
 * draw.
 */
package com.caldaza.vault.utils

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import java.util.Timer
import kotlin.concurrent.timerTask
import kotlin.math.floor

/**
 * A custom view that represents a progress animation, displayed for example on an object
 * performing saving operations.
 */
class ProgressIndicatorView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    // ui elements
    private var rect: RectF? = RectF()
    private var pulsantRect: RectF? = RectF()
    private var backgroundPaint: Paint? = null
    private var ringPaint: Paint? = null
    private var pulsantPaint: Paint? = null
    private var textPaint: Paint? = null
    private var savingPaint: Paint? = null
    private var dismissPaint: Paint? = null
    /**
     * Base stroke for the ring and background circle; also the lower reference point for the pulse
     * bounds in onDraw.
     */
    private val strokeWidth: Float = 60.0f
    /**
     * Used for the inset of both ovals and for the text alpha, even though the pulse itself never
     * reaches this width.
     */
    private val maxStrokeWidth: Float = 120f
    /**
     * Changes by 2 per frame. With the values above it cycles between 0 and 90: it grows while
     * below 120 - (120 - 60) / 2 = 90 and shrinks while above 60 - (120 - 60) = 0.
     */
    private var pulseStroke: Float = strokeWidth
    private var expanding: Boolean = true

    // animation parameters
    private var progress = 0.0f
    private val max = 100
    /**
     * Also used in onDraw to lower the counter baseline by half the text height, which roughly
     * centres the counter in the circle.
     */
    private var textSize = 80f
    private val startAngle = -90f
    private var dismissable = false

    // configuration parameters
    private val circleColor = Color.parseColor("#0a4f42")
    private val ringColor = Color.parseColor("#159f85")
    private val pulsantColor = Color.parseColor("#0e6f4e")
    private var viewSize = 0
    private var timer: Timer = Timer()
    private var animationPaused = false
    private var targetProgress = 0.0f
    /**
     * Null until setItemsNr is called. It is the divisor that turns the animated progress into a
     * fraction of the circle.
     */
    private var nrItems: Int? = null

    // messages
    private var continuousAction: String? = null
    private var terminationAction: String? = null
    private var terminatedAction: String? = null
    private var savingTv: TextView? = null
    private var dismissTv: TextView? = null

    /**
     * Chooses which extra messages onDraw adds: the unsupported-format lines while running, or the
     * out-of-storage line once paused.
     */
    var animStopReason: ProgIntStopReason = ProgIntStopReason.NORMAL_FINISH

    enum class ProgIntStopReason {
        NORMAL_FINISH,
        OUT_OF_STORAGE,
        UNSUPORTED_FORMAT
    }

    init {

        backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        backgroundPaint?.color = circleColor
        backgroundPaint?.style = Paint.Style.STROKE
        backgroundPaint?.strokeWidth = strokeWidth

        ringPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        ringPaint?.color = ringColor
        ringPaint?.strokeCap = Paint.Cap.ROUND
        ringPaint?.style = Paint.Style.STROKE
        ringPaint?.strokeWidth = strokeWidth

        pulsantPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        pulsantPaint?.color = pulsantColor
        pulsantPaint?.style = Paint.Style.STROKE
        pulsantPaint?.strokeWidth = strokeWidth

        textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        textPaint?.color = Color.WHITE
        textPaint?.textSize = textSize

        savingPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        savingPaint?.color = Color.WHITE
        savingPaint?.textSize = 50f

        dismissPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        dismissPaint?.color = Color.WHITE
        dismissPaint?.textSize = 50f

        dismissable = false
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
        val height = getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)
        // The circle is a square with a side equal to the smaller dimension. The height is 1.5
        // times that side, which leaves room for the text lines drawn at 1.125, 1.2, 1.275 and 1.4
        // times the side.
        viewSize = Math.min(height, width)
        setMeasuredDimension(viewSize, (viewSize * 1.5).toInt())

        // For example, with viewSize 600 the arc oval spans 90..510 on both axes and the pulse
        // oval spans 60..540. A centred stroke extends half its width outward, so the widest pulse
        // (90) still reaches only 15 pixels from the edge.
        rect?.set(
             0f + (maxStrokeWidth * 0.75f), 0f + (maxStrokeWidth * 0.75f),
            viewSize - (maxStrokeWidth * 0.75f), viewSize - (maxStrokeWidth * 0.75f)
        )
        pulsantRect?.set(
            0f + (maxStrokeWidth / 2), 0f + (maxStrokeWidth / 2),
            viewSize - (maxStrokeWidth / 2), viewSize - (maxStrokeWidth / 2)
        )
    }

    /**
     * @inheritDoc
     */
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        // increase or decrease animating pulse stroke
        if (expanding) {
            if (pulseStroke < maxStrokeWidth - ((maxStrokeWidth - strokeWidth)/2)) {
                pulseStroke += 2
            } else {
                expanding = false
            }
        } else {
            if (pulseStroke > strokeWidth - (maxStrokeWidth - strokeWidth)) {
                pulseStroke -= 2
            } else {
                expanding = true
            }
        }

        pulsantPaint?.strokeWidth = pulseStroke
        canvas?.drawOval(pulsantRect!!, pulsantPaint!!)

        // draw the background circle
        canvas?.drawOval(rect!!, backgroundPaint!!)

        // draw the progress arc
        val angle = 360 * (progress / this.nrItems!!)
        // The fraction progress / nrItems becomes degrees, swept clockwise from -90 (twelve
        // o'clock). For example, progress 3 of 12 items gives 90 degrees, a quarter of the ring,
        // and floor drops any fractional degree.
        canvas?.drawArc(rect!!, startAngle, floor(angle.toDouble()).toFloat(), false, ringPaint!!)

        // draw the progress text
        val progressWidth =
            textPaint?.measureText("${targetProgress.toInt()}/$nrItems")
        // The counter shows targetProgress rather than the animated progress, so the number jumps
        // straight to the new value while the arc catches up.
        canvas?.drawText(
            "${targetProgress.toInt()}/$nrItems",
            (viewSize - progressWidth!!) / 2,
            (viewSize / 2) + textSize / 2,
            textPaint!!
        )

        if (!animationPaused) {
            // draw the "saving" text
            val savingWidth =
                if (dismissable) savingPaint?.measureText("${targetProgress.toInt()} $terminationAction")
                else savingPaint?.measureText(continuousAction!!)

            // The alpha follows the pulse: 255 - 120 + pulseStroke ranges from 135 to 225, so the
            // text fades in and out with the ring.
            savingPaint?.color = Color.argb((255 - maxStrokeWidth + pulseStroke).toInt(),
                255, 255, 255)
            // Scales the font down in proportion when the text is wider than the view. For
            // example, with viewSize 600 a 750-wide text shrinks from 50 to 40. The smaller size
            // stays in savingPaint for later frames.
            if (savingWidth!! > viewSize) {
                savingPaint?.textSize = savingPaint!!.textSize * (viewSize / savingWidth)
            }
            canvas?.drawText(
                if (dismissable) "${targetProgress.toInt()}$terminationAction"
                else continuousAction!!,
                (viewSize - savingWidth) / 2,
                viewSize * 1.125f,
                savingPaint!!
            )

            // Adds two more lines at 1.2 and 1.275 times viewSize, below the main status line.
            if (animStopReason == ProgIntStopReason.UNSUPORTED_FORMAT) {
                val savedTxtWidth = savingPaint?.measureText("Some items were not saved")
                savingPaint?.color = Color.argb((255 - maxStrokeWidth + pulseStroke).toInt(),
                    255, 255, 255)
                canvas?.drawText(
                    "Some items were not saved",
                    (viewSize.toFloat() - savedTxtWidth!!) / 2,
                    viewSize * 1.2f,
                    savingPaint!!
                )

                val secondPartWidth = savingPaint?.measureText("because of unsupported format.")
                savingPaint?.color = Color.argb((255 - maxStrokeWidth + pulseStroke).toInt(),
                    255, 255, 255)
                canvas?.drawText(
                    "because of unsupported format.",
                    (viewSize.toFloat() - secondPartWidth!!) / 2,
                    viewSize * 1.275f,
                    savingPaint!!
                )
            }
        } else {
            // Once paused, only OUT_OF_STORAGE draws a message, and it takes the place of the
            // running status line. The other reasons draw nothing here.
            when (animStopReason) {
                ProgIntStopReason.OUT_OF_STORAGE -> {
                    val out4StorageTxtWidth = savingPaint?.measureText("Out of free storage!")
                    savingPaint?.color = Color.argb((255 - maxStrokeWidth + pulseStroke).toInt(),
                        255, 255, 255)
                    canvas?.drawText(
                        "Out of free storage!",
                        (viewSize.toFloat() - out4StorageTxtWidth!!) / 2,
                        viewSize * 1.125f,
                        savingPaint!!
                    )
                }
                ProgIntStopReason.NORMAL_FINISH -> {}
                ProgIntStopReason.UNSUPORTED_FORMAT -> {}
            }
        }

        // draw dismiss text
        if (dismissable) {
            // Drawn at 1.4 times viewSize, the lowest line within the 1.5 times viewSize height
            // set in onMeasure.
            val dismissWidth = savingPaint?.measureText("$terminatedAction")
            dismissPaint?.color = Color.argb((255 - maxStrokeWidth + pulseStroke).toInt(),
                255, 255, 255)
            canvas?.drawText(
                "$terminatedAction",
                (viewSize.toFloat() - dismissWidth!!) / 2,
                viewSize * 1.4f,
                dismissPaint!!
            )
        }
    }

    /**
     * Marks the animation as paused, which switches the status text on the next draw.
     */
    fun pauseAnimation() {
        // Does not stop the timer. Progress keeps advancing and redraws continue; only the text
        // branch in onDraw changes.
        animationPaused = true
    }

    /**
     * Updates the progress to the desired value.
     */
    fun setProgress(progress: Float) {
        // Only sets the target. The timer task in animateIndicator moves the drawn progress toward
        // it.
        targetProgress = progress
    }

    /**
     * Animates the indicator.
     */
    fun animateIndicator(activity: Activity) {
        timer = Timer()
        // The task starts after 2 ms and then runs every 1 ms. Each tick adds 0.1, so one item
        // takes about 10 ticks, and progress can pass the target by less than 0.1.
        timer.scheduleAtFixedRate(timerTask {
            if (targetProgress > progress && targetProgress > 0) {
                progress += 0.1F
            }
            // invalidate is called through runOnUiThread because the timer task runs on the
            // Timer's own background thread.
            activity.runOnUiThread {
                invalidate()
            }
        }, 2, 1)
    }

    fun stopAnimation() {
        // cancel stops future ticks, and purge removes the cancelled tasks from the timer's queue.
        timer.cancel()
        timer.purge()
    }

    /**
     * Set the total number of items being processed.
     *
     * @param nrItems - the number of items
     */
    fun setItemsNr(nrItems: Int) {
        this.nrItems = nrItems
    }

    /**
     * Configure whether or not this component is dismissable.
     *
     * @param dismissable - true if the component is dismissable and false otherwise
     */
    fun setDismissable(dismissable: Boolean) {
        this.dismissable = dismissable
    }

    /**
     * Set the various messages to be shown through the course of the animation.
     */
    fun setActionNames(contAct: String, terminatingAction: String = "", termAct: String = "") {
        // The two later messages default to empty strings, so only the running message is
        // required.
        continuousAction = contAct
        terminationAction = terminatingAction
        terminatedAction = termAct
    }

    /**
     * Retrieve the progress value.
     *
     * @return the progress value
     */
    fun getProgress(): Float { return progress }

    /**
     * Resets only the counters. Pause state, dismissable, animStopReason and the pulse keep their
     * values, and nrItems becomes 0, not null.
     */
    fun clearState() {
        progress = 0f
        targetProgress = 0f
        nrItems = 0
    }
}
