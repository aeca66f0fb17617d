/*
 * List screen for feedback records built on BaseSwipeCommonActivity, which calls these hooks to
 * set up the layout, the adapter and refresh/load-more. Both refresh and load-more only stop the
 * swipe indicator, so the list shows whatever dataLists already holds.
 */
package com.dallator.hsuser.activity

import android.view.View
import android.widget.ListView
import android.widget.TextView

import com.dallator.hsuser.R
import com.dallator.hsuser.adapter.CommonAdapter
import com.dallator.hsuser.adapter.ViewHolder
import com.dallator.hsuser.base.BaseSwipeCommonActivity
import com.dallator.hsuser.entity.BaseEntity
import com.dallator.hsuser.view.SuperSwipeRefreshLayout

/**
 * @Describe 反馈记录
 */

class FeedbackRecordActivity : BaseSwipeCommonActivity<BaseEntity>() {

    override fun setContentView() {
        setContentView(R.layout.activity_feedback_record)
        findViewById<TextView>(R.id.title_tv).text = "反馈记录"
        // The base class drives refresh and load-more through this swipeLayout.
        swipeLayout = findViewById<SuperSwipeRefreshLayout>(R.id.feedback_swipelayout)
    }

    override fun initMyViews() {
        adapter = object : CommonAdapter<BaseEntity>(getContext(), dataLists, R.layout.feedback_record_item) {
            override fun convert(helper: ViewHolder, item: BaseEntity) {
                // Rows get an empty click handler, so tapping does nothing.
                helper.convertView.setOnClickListener {
                }
            }
        }
        findViewById<ListView>(R.id.feedback_list).adapter = adapter
    }

    override fun getRefreshData() {
        initData()
    }

    override fun getLoadMoreData() {
        initData()
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.back_btn -> finish()
            R.id.rLeft -> finish()
        }
    }

    private fun initData() {
        // Ends the refresh or load-more animation without changing dataLists.
        stopRefreshAndLoad()
    }
}
