/*
 * Shows point details in three tabs, all, income and pay, each an IntegralListFragment created
 * with the matching type key. The fragments are paged through FragAdapter in a ViewPager, which
 * the TabLayout mirrors. The titles and fragments lists are matched by index. On each resume,
 * after layout, the tab strip is reshaped so that each tab is as wide as its text with 30dp on
 * each side.
 */
package com.dallator.hsuser.activity

import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.view.View
import android.widget.TextView
import com.dallator.hsuser.R
import com.dallator.hsuser.adapter.FragAdapter
import com.dallator.hsuser.base.BaseActivity
import com.dallator.hsuser.fragment.IntegralListFragment
import com.dallator.hsuser.utils.DensityUtils
import android.widget.LinearLayout
import kotlinx.android.synthetic.main.activity_integration_summary_list.*

class IntegrationSummaryListActivity : BaseActivity() {

    private lateinit var adapter: FragAdapter
    private val fragments = ArrayList<Fragment>()
    // Index-matched to fragments, so a new tab needs an entry in both lists in the same order.
    private val titles = arrayListOf("全部", "收入", "支出")

    override fun initViews() {
        setContentView(R.layout.activity_integration_summary_list)
        findViewById<TextView>(R.id.title_tv).text = "积分明细"
        fragments.add(IntegralListFragment.newInstance("all"))
        fragments.add(IntegralListFragment.newInstance("income"))
        fragments.add(IntegralListFragment.newInstance("pay"))
        adapter = FragAdapter(supportFragmentManager, fragments, titles)
        viewpager!!.adapter = adapter
        // With three pages, a limit of 3 keeps every fragment alive, so switching tabs does not
        // rebuild them.
        viewpager!!.offscreenPageLimit = 3
        // Builds the tabs from the adapter's pages and their titles.
        tablayout!!.setupWithViewPager(viewpager)
        adapter.notifyDataSetChanged()
    }


    override fun clickButton(v: View) {
        when (v.id) {
            R.id.back_btn, R.id.rLeft -> finish()
        }
    }

    override fun onResume() {
        super.onResume()
        setTablayoutIndicatorWidth(tablayout)
    }

    private fun setTablayoutIndicatorWidth(tablayout: TabLayout) {
        // Posting defers the work until the tabs have been laid out, so their text widths can be
        // read.
        tablayout.post(object : Runnable {
            override fun run() {
                try {
                    // The first child of the TabLayout is taken to be the strip that holds the tab
                    // views.
                    val tabStrip = tablayout.getChildAt(0) as LinearLayout
                    val margin = DensityUtils.dp2px(tabStrip.context, 30f)
                    val size = tabStrip.childCount
                    (0 until size).forEach {
                        val childAt = tabStrip.getChildAt(it)
                        val cls = childAt.javaClass
                        // Reads the tab view's private mTextView by reflection; if the field is
                        // absent, the exception is caught below.
                        val textViewField = cls.getDeclaredField("mTextView")
                        textViewField.isAccessible = true
                        val mTextView = textViewField.get(childAt) as TextView
                        childAt.setPadding(0, 0, 0, 0)
                        var width = mTextView.width
                        // Before layout a width can be 0, so measure(0, 0) with unspecified specs
                        // gives the text's natural width.
                        if (width == 0) {
                            mTextView.measure(0, 0)
                            width = mTextView.measuredWidth
                        }
                        val layoutparams = childAt.layoutParams as LinearLayout.LayoutParams
                        // Narrows the tab to its text width, so the indicator spans only the text,
                        // and adds 30dp margins on each side.
                        layoutparams.width = width
                        layoutparams.leftMargin = margin
                        layoutparams.rightMargin = margin
                        childAt.setLayoutParams(layoutparams)
                        childAt.invalidate()
                    }
                } catch (e: Exception) {
                    // Any failure leaves the tabs at their default widths.
                    e.printStackTrace()
                }
            }
        })
    }

}
