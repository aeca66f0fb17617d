/*
 * Pages come from fragments by position and their titles from titles at the same index. The count
 * follows fragments only, so titles needs at least as many entries.
 */
package com.dallator.hsuser.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

/**
 * Titled fragment pages for a TabLayout.
 */
class FragAdapter(fm: FragmentManager, private val fragments: List<Fragment>, private val titles: List<String>) : FragmentPagerAdapter(fm) {
    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size

    override fun getPageTitle(position: Int): CharSequence = titles[position]
}
