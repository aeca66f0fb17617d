package com.dallator.hsuser.utils

import android.content.Context

/**
 * Screen sizes; Java callers reach the functions through ScreenUtils.Companion.
 */
class ScreenUtils private constructor() {

    companion object {

        fun getScreenWidth(context: Context): Int {
            // Follows the current orientation, so the value changes on rotation.
            return context.resources.displayMetrics.widthPixels
        }

        /**
         * Height of the system status bar, 0 where the system gives none.
         */
        fun getStatusHeight(context: Context): Int {
            // Looks up the system dimension by name. An id of 0 means the platform defines none.
            val id = context.resources.getIdentifier("status_bar_height", "dimen", "android")
            return if (id > 0) context.resources.getDimensionPixelSize(id) else 0
        }

        fun dp2px(context: Context, dpVal: Float): Int {
            return DensityUtils.dp2px(context, dpVal)
        }
    }
}
