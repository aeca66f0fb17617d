/*
 * Each page is one of the given views, added to the container when created and removed when
 * destroyed. The view itself is the page's key, matched by identity.
 */
package com.dallator.hsuser.adapter

import android.support.v4.view.PagerAdapter
import android.view.View
import android.view.ViewGroup

/**
 * Pages of ready-made views, one per icon grid.
 */
class HomeViewPagerAdapter(private val views: List<View>) : PagerAdapter() {
    override fun getCount(): Int = views.size

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // A view can only be added while it has no parent, so this relies on destroyItem having
        // removed it first.
        container.addView(views[position])
        return views[position]
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }
}
