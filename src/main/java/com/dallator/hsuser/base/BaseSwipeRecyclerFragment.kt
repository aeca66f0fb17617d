/*
 * Provides an abstract fragment that shows a paged list inside a SuperSwipeRefreshLayout, with
 * pull-to-refresh and push-to-load-more. initViews runs setContentView, then initSwipeLayout, then
 * initMyViews, then the first load. Pulling down resets pageNumber to 1 and calls getRefreshData.
 * Pushing up increments pageNumber and calls getLoadMoreData. Subclasses pass each fetched page to
 * updateData and end the indicators with stopRefreshAndLoad. dataLists, pageNumber and canLoadMore
 * are shared between the listeners and these helpers.
 */
package com.dallator.hsuser.base

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.dallator.hsuser.R
import com.dallator.hsuser.adapter.BaseRecyclerAdapter
import com.dallator.hsuser.view.SuperSwipeRefreshLayout

/**
 * 刷新加载更多 父类
 */
abstract class BaseSwipeRecyclerFragment<T> : BaseFragment() {
    protected var recyclerView: RecyclerView? = null
    protected var adapter: BaseRecyclerAdapter<T>? = null

    /**
     * 是否总是执行刷新数据
     */
    var alwaysRefresh = false
    /**
     * recyclerView刷新控件
     */
    protected var swipeLayout: SuperSwipeRefreshLayout? = null
    /**
     * 列表数据
     */
    protected var dataLists = ArrayList<T>()
    /**
     * Set by updateData, false after an empty page and true after a non-empty one; it decides both
     * the footer text and whether a push fetches anything.
     */
    protected var canLoadMore = true
    /**
     * One-based page counter. It is set to 1 on refresh and resume and incremented before
     * getLoadMoreData, so subclasses read it as the page to request; updateData replaces the list
     * when it is 1.
     */
    protected var pageNumber = 1
    protected var loadType = 0
    /**
     * 是否可以下拉刷新
     */
    var refreshEnable = true
    /**
     * 是否可以上啦加载
     */
    var loadEnable = true
    /**
     * When true, this suppresses both automatic loads, the one in initViews and the one in
     * onResume.
     */
    var mSwitch = false
    /**
     * Assigned only in initSwipeLayout when refreshEnable is true, so any access must be guarded
     * by that flag.
     */
    protected lateinit var headPb: ProgressBar

    /**
     * 加载更多数据
     */
    protected abstract fun getLoadMoreData()

    /**
     * 刷新数据
     */
    protected abstract fun getRefreshData()

    /**
     * 设置主页面布局
     */
    protected abstract fun setContentView()

    /**
     * 初始化控件
     * */
    protected abstract fun initMyViews()
    /**
     * 初始化传入参数
     * */
    protected abstract fun initArguments()


    /**
     * 实时刷新
     * Page处于显示状态是是否需要刷新
     * */
    override fun onResume() {
        super.onResume()
        // Together with the opposite check in initViews, this makes a visible page reload itself
        // only in alwaysRefresh mode, instead of loading once at view setup.
        if (!mSwitch && alwaysRefresh) {
            pageNumber = 1
            getRefreshData()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            initArguments()
        }
    }


    /**
     * 初始化数据
     */
    override fun initViews() {
        // setContentView must assign swipeLayout, because initSwipeLayout dereferences it with !!;
        // refreshEnable and loadEnable must also be set before this runs.
        setContentView()
        initSwipeLayout()
        initMyViews()
        if (!alwaysRefresh && !mSwitch) {
            getRefreshData()
        }

    }

    /**
     * 初始化swipe样式
     */
    private fun initSwipeLayout() {
        if (refreshEnable) {
            // 初始刷新控件
            val headView = LayoutInflater.from(context).inflate(R.layout.content_swipe_head, null)
            headPb = headView.findViewById(R.id.pb_head_view)
            val headTv = headView.findViewById(R.id.text_head_view) as TextView
            headTv.text = "下拉刷新"
            val imageView = headView.findViewById(R.id.image_view) as ImageView
            imageView.visibility = View.VISIBLE
            imageView.setImageResource(R.mipmap.down_arrow)

            headPb.visibility = View.GONE

            swipeLayout!!.setHeaderView(headView)
            swipeLayout!!.setOnPullRefreshListener(object : SuperSwipeRefreshLayout.OnPullRefreshListener {
                override fun onPullDistance(distance: Int) {

                }

                // enable is true once the pull passes the trigger distance, and the arrow is then
                // flipped 180 degrees to show that releasing will refresh.
                override fun onPullEnable(enable: Boolean) {
                    headTv.text = if (enable) "松开刷新" else "下拉刷新"
                    imageView.visibility = View.VISIBLE
                    imageView.rotation = (if (enable) 180 else 0).toFloat()
                }

                override fun onRefresh() {
                    headTv.text = "正在刷新"
                    imageView.visibility = View.GONE
                    headPb.visibility = View.VISIBLE
                    // The list is emptied and the adapter notified before fetching, and pageNumber
                    // is set to 1 so updateData treats the result as a fresh first page.
                    dataLists.clear()
                    if (adapter != null) {
                        adapter!!.notifyDataSetChanged()
                    }
                    pageNumber = 1
                    getRefreshData()
                }
            })
        }

        if (loadEnable) {
            //上拉加载更多：
            val footView = LayoutInflater.from(context).inflate(R.layout.content_swipe_foot, null)
            val tv = footView.findViewById(R.id.text_view) as TextView
            val pb = footView.findViewById(R.id.pb_view) as ProgressBar
            swipeLayout!!.setFooterView(footView)
            swipeLayout!!.setOnPushLoadMoreListener(object : SuperSwipeRefreshLayout.OnPushLoadMoreListener {
                override fun onPushDistance(distance: Int) {

                }

                // The footer state follows canLoadMore, not enable.
                override fun onPushEnable(enable: Boolean) {
                    if (canLoadMore) {
                        tv.text = "加载中..."
                        pb.visibility = View.VISIBLE
                    } else {
                        tv.text = "没有更多数据了~"
                        pb.visibility = View.GONE
                    }
                }

                override fun onLoadMore() {
                    // For example, after page 2 returned items, a push makes pageNumber 3; if page
                    // 3 comes back empty, canLoadMore turns false and later pushes only close the
                    // footer.
                    if (canLoadMore) {
                        pageNumber++
                        getLoadMoreData()
                    } else {//没有更多数据，结束加载
                        swipeLayout!!.isLoadMore = false
                    }
                }
            })
        }
    }

    /**
     * 停止刷新加载
     */
    protected fun stopRefreshAndLoad() {
        // headPb is touched only when refreshEnable is true, because otherwise the lateinit field
        // was never assigned.
        swipeLayout!!.isRefreshing = false
        swipeLayout!!.isLoadMore = false
        if (refreshEnable) {
            headPb.visibility = View.GONE
        }
    }

    /**
     * 更新列表数据
     *
     * @param data 新加载的一页数据
     */
    protected fun updateData(data: List<T>) {
        // An empty page leaves dataLists and the adapter untouched, even on page 1, so a resume
        // refresh that returns nothing keeps the old rows.
        if (data.size == 0) {
            canLoadMore = false
            return
        }
        canLoadMore = true
        // Page 1 replaces the list; any later page appends to it.
        if (pageNumber == 1) {
            dataLists.clear()
        }
        dataLists.addAll(data)
        if (adapter != null) {
            adapter!!.notifyDataSetChanged()
        }
    }

}
