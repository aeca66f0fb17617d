/*
 * Hosts three RedPacketListFragment pages in a ViewPager tied to a TabLayout, each page built by
 * newInstance from its own pair of arguments. The fragments and titles lists are paired by index.
 * On every resume, the tabs are reshaped after layout so that each tab is exactly as wide as its
 * text, with fixed side margins. Each tab's text view is reached by reflection, and any failure
 * there is only logged.
 */
package com.dallator.hsuser.activity

import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.dallator.hsuser.R
import com.dallator.hsuser.adapter.FragAdapter
import com.dallator.hsuser.base.BaseActivity
import com.dallator.hsuser.fragment.RedPacketListFragment
import com.dallator.hsuser.utils.DensityUtils

class RedPacketActivity : BaseActivity() {
    private lateinit var adapter: FragAdapter
    private val fragments = ArrayList<Fragment>()
    /**
     * Index i here labels fragments[i], so both lists must keep the same order and length.
     */
    private val titles = arrayListOf("可使用", "已使用", "已过期")
    override fun initViews() {
        setContentView(R.layout.activity_red_packet)
        findViewById<TextView>(R.id.title_tv).text = "我的红包"
        fragments.add(RedPacketListFragment.newInstance("RECEIVE", "ALIVE"))
        // Unlike the other two pages, this one passes null as the second argument.
        fragments.add(RedPacketListFragment.newInstance("USE", null))
        fragments.add(RedPacketListFragment.newInstance("RECEIVE", "END"))
        adapter = FragAdapter(supportFragmentManager, fragments, titles)
        findViewById<ViewPager>(R.id.viewpager).adapter = adapter
        // A limit of 3 with only three pages keeps every fragment alive, so switching tabs does
        // not recreate them.
        findViewById<ViewPager>(R.id.viewpager).offscreenPageLimit = 3
        // This builds one tab per adapter page, which is the strip that setTablayoutIndicatorWidth
        // later resizes.
        findViewById<TabLayout>(R.id.tablayout).setupWithViewPager(findViewById<ViewPager>(R.id.viewpager))
        adapter.notifyDataSetChanged()
    }

    override fun onResume() {
        super.onResume()
        // This is reapplied on each resume, not only once after initViews.
        setTablayoutIndicatorWidth(findViewById(R.id.tablayout))
    }

    override fun clickButton(v: View) {
        when(v.id){
            R.id.back_btn, R.id.rLeft -> finish()
        }
    }

    //修改Tablayout指示器的宽度
    private fun setTablayoutIndicatorWidth(tablayout: TabLayout) {
        val mIndicatorMarginLeft = 30//指示器左边距
        val mIndicatorMarginRight = 30//指示器右边距
        // post defers the work until the TabLayout has been laid out, so tab text views usually
        // already have a real width.
        tablayout.post {
            try {
                //拿到tabLayout的mTabStrip属性
                val mTabStrip = tablayout.getChildAt(0) as LinearLayout
                val marginLeftPx: Int = DensityUtils.dp2px(mTabStrip.context, mIndicatorMarginLeft.toFloat())
                val marginRightPx: Int = DensityUtils.dp2px(mTabStrip.context, mIndicatorMarginRight.toFloat())
                val count = mTabStrip.childCount
                for (i in 0 until count) {
                    val tabView = mTabStrip.getChildAt(i)
                    //拿到tabView的tv属性
                    val tField = tabView.javaClass.getDeclaredField("mTextView")
                    tField.isAccessible = true
                    val tv=tField.get(tabView)  as TextView
                    // Padding is cleared so the tab's width comes only from its text.
                    tabView!!.setPadding(0, 0, 0, 0)

                    //因为我想要的效果是   字多宽线就多宽，
                    var width = tv.width
                    if (width == 0) {
                        // measure(0, 0) passes UNSPECIFIED specs, so measuredWidth gives the
                        // text's natural width.
                        tv.measure(0, 0)
                        width = tv.measuredWidth
                    }
                    val params = tabView.layoutParams as LinearLayout.LayoutParams
                    // For example, text 48px wide at density 2 gives a 48px tab plus 60px of
                    // margin on each side, 168px in total.
                    params.width = width
                    params.leftMargin = marginLeftPx   //设置了左右距离
                    params.rightMargin = marginRightPx
                    tabView.layoutParams = params
                    tabView.invalidate()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
