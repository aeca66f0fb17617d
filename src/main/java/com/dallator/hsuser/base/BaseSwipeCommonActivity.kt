/*
 * Base activity for a paged list shown in a SuperSwipeRefreshLayout. Pulling down resets to page 1
 * and calls getRefreshData, and pushing up raises pageNumber and calls getLoadMoreData. Subclasses
 * build the views and fetch the data, pass each page to updateData, and then call
 * stopRefreshAndLoad to close the header and footer.
 */
package com.dallator.hsuser.base

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.dallator.hsuser.R
import com.dallator.hsuser.adapter.CommonAdapter
import com.dallator.hsuser.view.SuperSwipeRefreshLayout

abstract class BaseSwipeCommonActivity<T> : BaseActivity() {

    protected var swipeLayout: SuperSwipeRefreshLayout? = null

    var adapter: CommonAdapter<T>? = null
        protected set
    protected lateinit var headPb: ProgressBar
    /**
     * Read in initViews and onResume. When true, the first load moves from initViews to every
     * onResume, so it must be set before initViews runs.
     */
    protected var alwaysRefresh: Boolean = false// 是否每次都获取数据
    /**
     * Set false once a page comes back empty or null. While false, a push only ends the footer
     * state and fetches nothing.
     */
    protected var canLoadMore = true

    var dataLists: ArrayList<T> = ArrayList()
        protected set

    var pageNumber = 1
        protected set

    abstract override fun clickButton(v: View)

    override fun initViews() {
        // setContentView has to assign swipeLayout, because initSwipeLayout uses it with !! right
        // after.
        setContentView()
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
                // The list is emptied before the fetch starts, so the adapter is told at once and
                // the screen shows no items until updateData delivers page 1.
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
                    // Raised before the fetch so getLoadMoreData reads the page to request, for
                    // example going from 1 to 2 after the first page.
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
     * Page 1 replaces the list and later pages are appended. For example, 10 items on page 1 and
     * then 5 on page 2 give 15. An empty page 3 adds nothing and sets canLoadMore to false. Null
     * data instead empties the list, and in that case adapter must already be set.
     */
    fun updateData(data: List<T>?) {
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

    fun stopRefreshAndLoad() {
        swipeLayout!!.setRefreshing(false)
        swipeLayout!!.setLoadMore(false)
        headPb.visibility = View.GONE
    }
}
