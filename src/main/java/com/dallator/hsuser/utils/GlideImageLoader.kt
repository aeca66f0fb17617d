/*
 * Lets the banner library draw each page through Glide, showing the same default picture while
 * loading and on failure. A null path is passed on as null.
 */
package com.dallator.hsuser.utils

import android.content.Context
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.dallator.hsuser.R
import com.youth.banner.loader.ImageLoader

/**
 * Loads banner pages with Glide.
 */
class GlideImageLoader : ImageLoader() {
    override fun displayImage(context: Context, path: Any?, imageView: ImageView) {
        Glide.with(context).load(path?.toString()).placeholder(R.mipmap.other_iocn_defaulttu)
            .error(R.mipmap.other_iocn_defaulttu).into(imageView)
    }
}
