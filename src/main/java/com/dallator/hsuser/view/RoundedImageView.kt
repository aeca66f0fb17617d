/*
 * Clips each draw of the image to the view's bounds with rounded corners, rebuilding the path
 * every frame so a size change is followed.
 */
package com.dallator.hsuser.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.ImageView

/**
 * ImageView clipped to rounded corners.
 */
class RoundedImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ImageView(context, attrs) {
    /**
     * Corner radius of 4 dp, e.g. 12 px at density 3.
     */
    private val radius = resources.displayMetrics.density * 4
    private val path = Path()

    override fun onDraw(canvas: Canvas) {
        path.reset()
        path.addRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), radius, radius, Path.Direction.CW)
        canvas.clipPath(path)
        super.onDraw(canvas)
    }
}
