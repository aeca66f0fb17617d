// Stand-in for the Youth Banner 1.4 library (only 2.x, with another API, is served): makes and fills
// the image view of one page.
package com.youth.banner.loader

import android.content.Context
import android.widget.ImageView

abstract class ImageLoader {
    abstract fun displayImage(context: Context, path: Any?, imageView: ImageView)

    open fun createImageView(context: Context): ImageView {
        val imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        return imageView
    }
}
