/*
 * Draws a light full ring with a darker arc over it, starting at the top and running clockwise.
 * setProgressNum animates progress up from 0 and redraws on every frame. setMaxNum only sets the
 * divisor and triggers no redraw, so its value shows from the next frame on.
 */
package com.dallator.hsuser.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

/**
 * Ring that fills clockwise to progress / max, animating over the given milliseconds.
 */
class CircleBarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var maxNum = 100f
    private var progress = 0f
    private val stroke = resources.displayMetrics.density * 4
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = stroke
    }
    private val rect = RectF()

    fun setMaxNum(maxNum: Float) {
        this.maxNum = maxNum
    }

    fun setProgressNum(progressNum: Float, time: Int) {
        // The animation always starts from 0, not from the current progress, so each call replays
        // the whole fill.
        val animator = ValueAnimator.ofFloat(0f, progressNum)
        animator.duration = time.toLong()
        animator.addUpdateListener {
            progress = it.animatedValue as Float
            invalidate()
        }
        animator.start()
    }

    override fun onDraw(canvas: Canvas) {
        val half = stroke / 2
        // Insetting the rectangle by half the stroke keeps the whole line inside the view.
        rect.set(half, half, width - half, height - half)
        paint.color = Color.parseColor("#FFE0DC")
        canvas.drawArc(rect, -90f, 360f, false, paint)
        paint.color = Color.parseColor("#FF3723")
        // The sweep is 360 × progress / maxNum. For example, progress 25 of 100 draws 90 degrees,
        // starting from -90, which is twelve o'clock.
        canvas.drawArc(rect, -90f, 360f * progress / maxNum, false, paint)
    }
}
