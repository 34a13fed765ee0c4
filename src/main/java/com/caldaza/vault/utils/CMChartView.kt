/*
 * Custom view that draws a pie-style chart of three filled wedges from one start angle and
 * animates them growing. setStorageValues turns the picture and video amounts into sweep angles,
 * animateChart raises three progress values on a Timer thread, and onDraw paints the current
 * sweeps. The angles must be set before animateChart runs.
 */
package com.caldaza.vault.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import java.util.Timer
import java.util.TimerTask

class CMChartView(context: Context, attrs: AttributeSet) : View(context, attrs)
{

    private val fullChartColor = Color.parseColor("#4CAF50")
    private val picChartColor = Color.parseColor("#EC407A")
    private val videoChartColor = Color.parseColor("#283593")

    private var fullStorage : Float? = null
    private var picStorage : Float? = null
    private var videoStorage : Float? = null

    private var picAngle : Float? = null
    private var videoAngle : Float? = null
    var totalProgress : Float = 0f
    var videoProgress : Float = 0f
    var picProgress : Float = 0f

    /**
     * -90 degrees is the top of the circle, so wedges grow clockwise from twelve o'clock.
     */
    private val startAngle: Float = -90f

    private var chartRect: RectF? = null

    private var fullChartPaint: Paint? = null
    private var picChartPaint: Paint? = null
    private var videoChartPaint: Paint? = null
    private var timer : Timer? = null

    init
    {
        chartRect = RectF()

        fullChartPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        fullChartPaint?.setColor(fullChartColor)
        fullChartPaint?.setStyle(Paint.Style.FILL)

        picChartPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        picChartPaint?.setColor(picChartColor)
        picChartPaint?.setStyle(Paint.Style.FILL)

        videoChartPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        videoChartPaint?.setColor(videoChartColor)
        videoChartPaint?.setStyle(Paint.Style.FILL)
    }

    fun setStorageValues(full: Float, pic: Float, video: Float)
    {
        fullStorage = full
        picStorage = pic
        videoStorage = video
        // Example: full 100, pic 25 and video 25 give picAngle 90 and videoAngle 180.
        picAngle = 360 * (picStorage!!/fullStorage!!)
        // All arcs start at startAngle, so the video arc includes the picture arc
        videoAngle = picAngle!! + 360 * (videoStorage!!/fullStorage!!)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int)
    {
        // The side comes from the height spec alone, so the view is square and the chart circle
        // fills it.
        val size = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec)
        chartRect?.set(0f, 0f, size.toFloat(), size.toFloat())
        setMeasuredDimension(size, size)
    }

    override fun onDraw(canvas: Canvas?)
    {
        super.onDraw(canvas)
        // Wedges are painted largest first with the smallest on top: the full wedge shows as the
        // remainder, video as the band past the picture wedge, and picture as the first segment.
        canvas?.drawArc(chartRect!!, startAngle, totalProgress,  true, fullChartPaint!!)
        canvas?.drawArc(chartRect!!, startAngle, videoProgress, true, videoChartPaint!!)
        canvas?.drawArc(chartRect!!, startAngle, picProgress, true, picChartPaint!!)
    }

    fun animateChart()
    {
        timer = Timer()
        // Each 2 ms tick adds 0.5 degrees, so the full circle needs 720 ticks, about 1.44 s, and a
        // sweep can end up to 0.5 past its angle.
        timer?.scheduleAtFixedRate(object : TimerTask() {
            override fun run()
            {
                if(picProgress < picAngle!!)
                {
                    picProgress += 0.5f
                }
                if(videoProgress < videoAngle!!)
                {
                    videoProgress += 0.5f
                }
                if(totalProgress < 360f)
                {
                    totalProgress += .5f
                }
                else
                {
                    // Once the full wedge reaches 360 the timer stops, which also freezes the
                    // other two sweeps.
                    timer?.cancel()
                    timer?.purge()
                }
                // This runs on the timer's thread: the redraw is asked of the UI thread.
                postInvalidate()
            }
        }, 0, 2)
    }
}
