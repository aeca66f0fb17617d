// Stand-in for the Youth Banner 1.4 library (only 2.x, with another API, is served): click callback.
package com.youth.banner.listener

interface OnBannerListener {
    fun OnBannerClick(position: Int)
}
