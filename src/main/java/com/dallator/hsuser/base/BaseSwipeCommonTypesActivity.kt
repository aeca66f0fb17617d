/*
 * Base activity for a list that may mix two item layouts through CommonAdapter2, paged inside a
 * SuperSwipeRefreshLayout. A pull-down sets pageNumber to 1 and calls getRefreshData, while a
 * push-up raises it and calls getLoadMoreData. Subclasses fetch the data, hand each page to
 * updateData, and end both gestures with stopRefreshAndLoad.
 */
package com.dallator.hsuser.base

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.dallator.hsuser.R
import com.dallator.hsuser.adapter.CommonAdapter2
import com.dallator.hsuser.view.SuperSwipeRefreshLayout

/**
 * 中途可能有两种样式的item的
 */

abstract class BaseSwipeCommonTypesActivity<T> : BaseActivity() {
    abstract override fun clickButton(v: View)

    protected var swipeLayout: SuperSwipeRefreshLayout? = null

    protected var adapter: CommonAdapter2<T>? = null
    protected lateinit var headPb: ProgressBar
    /**
     * Decides where the first fetch happens: initViews when false, every onResume when true. Each
     * onResume also resets pageNumber to 1.
     */
    protected var alwaysRefresh: Boolean = false// 是否每次都获取数据
    /**
     * Only updateData changes this, setting it from whether the last page was empty. onLoadMore
     * and the footer text both branch on it.
     */
    protected var canLoadMore = true

    protected var dataLists: ArrayList<T> = ArrayList()

    /**
     * 1-based. updateData treats page 1 as a replacement and any other page as an append.
     */
    protected var pageNumber = 1

    override fun initViews() {
        setContentView()
        // Runs after setContentView, which must already have assigned swipeLayout for the !! calls
        // inside to succeed.
        initSwipeLayout()
        initMyViews()
        if (!alwaysRefresh) {
            getRefreshData()
        }
    }

    override fun onResume() {
        super.onResume()
        if (alwaysRefresh) {
            pageNumber = 1
            getRefreshData()
        }
    }

    protected abstract fun getLoadMoreData()

    protected abstract fun getRefreshData()

    protected abstract fun initMyViews()

    protected abstract fun setContentView()

    /**
     * 初始化刷新组件
     */
    private fun initSwipeLayout() {
        // head Refresh初始化
        val head = LayoutInflater.from(context).inflate(R.layout.content_swipe_head, null)
        headPb = head.findViewById(R.id.pb_head_view)
        val headerTipsTv = head.findViewById(R.id.text_head_view) as TextView
        headerTipsTv.text = "下拉刷新"
        val headerView = head.findViewById(R.id.image_view) as ImageView
        headerView.visibility = View.VISIBLE
        headerView.setImageResource(R.mipmap.down_arrow)
        headPb.visibility = View.GONE
        swipeLayout!!.setHeaderView(head)
        swipeLayout!!.setOnPullRefreshListener(object : SuperSwipeRefreshLayout.OnPullRefreshListener {
            override fun onRefresh() {
                headerTipsTv.text = "正在刷新"
                headerView.visibility = View.GONE
                headPb.visibility = View.VISIBLE
                //refresh data
                dataLists.clear()
                // The adapter may still be null if a subclass has not created it yet, so this
                // refresh only notifies when it exists.
                if (adapter != null) {
                    adapter!!.notifyDataSetChanged()
                }
                pageNumber = 1
                getRefreshData()
            }

            override fun onPullDistance(distance: Int) {}

            override fun onPullEnable(enable: Boolean) {
                headerTipsTv.text = if (enable) "松开刷新" else "下拉刷新"
                headerView.visibility = View.VISIBLE
                headerView.rotation = (if (enable) 180 else 0).toFloat()
            }
        })

        // footer Refresh初始化
        val footerView = LayoutInflater.from(context).inflate(R.layout.content_swipe_foot, null)
        val tvView = footerView.findViewById(R.id.text_view) as TextView
        val pbView = footerView.findViewById(R.id.pb_view) as ProgressBar
        swipeLayout!!.setFooterView(footerView)
        swipeLayout!!.setOnPushLoadMoreListener(object : SuperSwipeRefreshLayout.OnPushLoadMoreListener {
            override fun onLoadMore() {
                if (canLoadMore) {
                    // pageNumber stays raised when getLoadMoreData runs, so the subclass requests
                    // the next page by reading it, for example 3 after two pages are loaded.
                    pageNumber++
                    getLoadMoreData()
                } else {
                    swipeLayout!!.setLoadMore(false)
                }

            }

            override fun onPushDistance(distance: Int) {}

            override fun onPushEnable(enable: Boolean) {
                if (canLoadMore) {
                    tvView.text = "加载中..."
                    pbView.visibility = View.VISIBLE
                } else {
                    tvView.text = "没有更多数据了~"
                    pbView.visibility = View.GONE
                }
            }
        })
    }

    /**
     * If a push returns 4 items on page 2, they are appended after page 1 and further loading
     * stays enabled. Null data clears everything, stops loading and requires adapter to be set.
     */
    protected fun updateData(data: List<T>?) {
        if (data == null) {
            canLoadMore = false
            dataLists.clear()
            adapter!!.notifyDataSetChanged()
            return
        }
        canLoadMore = !data.isEmpty()
        if (pageNumber == 1) {
            dataLists.clear()
        }
        dataLists.addAll(data)
        if (adapter != null) {
            adapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Call this once any fetch ends, so that both the refresh and the load-more states close and
     * the header progress bar is hidden.
     */
    protected fun stopRefreshAndLoad() {
        swipeLayout!!.setRefreshing(false)
        swipeLayout!!.setLoadMore(false)
        headPb.visibility = View.GONE
    }
}
