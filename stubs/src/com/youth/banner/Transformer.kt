// Stand-in for the Youth Banner 1.4 library (only 2.x, with another API, is served): page animations.
package com.youth.banner

import android.support.v4.view.ViewPager
import android.view.View

object Transformer {
    @JvmField
    val ZoomOutSlide: Class<out ViewPager.PageTransformer> = ZoomOutSlideTransformer::class.java

    class ZoomOutSlideTransformer : ViewPager.PageTransformer {
        override fun transformPage(page: View, position: Float) {
            val scale = Math.max(0.85f, 1 - Math.abs(position))
            page.scaleX = scale
            page.scaleY = scale
            page.alpha = Math.max(0.5f, 1 - Math.abs(position))
        }
    }
}
