/*
 * Gives the pager the fragment at each position, with the page count set by the list's size and no
 * page titles.
 */
package com.dallator.hsuser.adapter

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter

/**
 * Pages of the main screen's tabs.
 */
class MainAdapter(fm: FragmentManager, private val fragments: List<Fragment>) : FragmentPagerAdapter(fm) {
    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = fragments.size
}
