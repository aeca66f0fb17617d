// Stand-in for the Youth Banner 1.4 library (only 2.x, with another API, is served): a pager of
// images that turns every delayTime ms while auto-play is on; a tap reports the page's position.
package com.youth.banner

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.youth.banner.listener.OnBannerListener
import com.youth.banner.loader.ImageLoader

class Banner @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val pager = ViewPager(context)
    private var images: List<*> = emptyList<Any>()
    private var imageLoader: ImageLoader? = null
    private var listener: OnBannerListener? = null
    private var delayTime = 2000
    private var autoPlay = true
    private var started = false

    private val turn = object : Runnable {
        override fun run() {
            val count = pager.adapter?.count ?: 0
            if (count > 1) pager.currentItem = (pager.currentItem + 1) % count
            postDelayed(this, delayTime.toLong())
        }
    }

    init {
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    /**
     * The style is ignored and no indicator is drawn in this stub, unlike Youth Banner, where the
     * style chooses which indicator and title, if any, are shown.
     */
    fun setBannerStyle(style: Int) = this

    /**
     * The gravity is ignored here, as there is no indicator to place, unlike Youth Banner, which
     * positions its indicator by this gravity.
     */
    fun setIndicatorGravity(gravity: Int) = this

    fun setBannerAnimation(transformer: Class<out ViewPager.PageTransformer>): Banner {
        pager.setPageTransformer(true, transformer.newInstance())
        return this
    }

    fun setImages(images: List<*>): Banner {
        this.images = images
        return this
    }

    fun setDelayTime(delayTime: Int): Banner {
        this.delayTime = delayTime
        return this
    }

    fun setImageLoader(imageLoader: ImageLoader): Banner {
        this.imageLoader = imageLoader
        return this
    }

    fun setOnBannerListener(listener: OnBannerListener): Banner {
        this.listener = listener
        return this
    }

    fun isAutoPlay(autoPlay: Boolean): Banner {
        this.autoPlay = autoPlay
        if (autoPlay) startAutoPlay() else stopAutoPlay()
        return this
    }

    /**
     * Builds the pages from the images given so far and starts turning them.
     */
    fun start(): Banner {
        val loader = imageLoader
        val views = images.mapIndexed { position, path ->
            val view = loader?.createImageView(context) ?: View(context)
            if (loader != null) loader.displayImage(context, path, view as android.widget.ImageView)
            view.setOnClickListener { listener?.OnBannerClick(position) }
            view
        }
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = views.size
            override fun isViewFromObject(view: View, obj: Any) = view === obj
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                container.addView(views[position])
                return views[position]
            }

            override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
                container.removeView(obj as View)
            }
        }
        started = true
        if (autoPlay) startAutoPlay()
        return this
    }

    fun startAutoPlay() {
        removeCallbacks(turn)
        if (started) postDelayed(turn, delayTime.toLong())
    }

    fun stopAutoPlay() {
        removeCallbacks(turn)
    }
}
